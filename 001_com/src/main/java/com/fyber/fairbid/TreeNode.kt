/*
 * Renders a tree of labels as text with box-drawing connectors, recursing into each child and
 * prefixing its lines.
 */
package com.fyber.fairbid

data class TreeNode(val node: String, val children: List<TreeNode>) {

    fun toTreeString(): String = buildString {
        append(node)
        // Example: a with children b (which has child c) and d gives the lines a, ├── b, │   └──
        // c, └── d. Each child's first line gets a connector, and its other lines get a bar or
        // spaces depending on whether a later sibling follows.
        children.forEachIndexed { index, child ->
            if (index + 1 < children.size) {
                // Not the last children
                child.toTreeString().lineSequence().filterNot(::isBlankAmongSiblings)
                    .forEachIndexed { lineIndex, s ->
                        append("\n")
                        append(
                            when (lineIndex) {
                                0 -> s.prependIndent("├── ")
                                else -> s.prependIndent("│   ")
                            }
                        )
                    }
            } else {
                // The last children
                child.toTreeString().lineSequence().filterNot(::isBlankLastChild)
                    .forEachIndexed { lineIndex, s ->
                        append("\n")
                        append(
                            when (lineIndex) {
                                0 -> s.prependIndent("└── ")
                                else -> s.prependIndent("    ")
                            }
                        )
                    }
            }
        }
    }

    /**
     * Both filters drop blank lines, so no connector is printed before an empty line.
     */
    private companion object {
        fun isBlankLastChild(s: String) = s.isBlank()
        fun isBlankAmongSiblings(s: String) = s.isBlank()
    }
}
