/*
 * Filters a list of AdInfo placements by a text query and delivers the matches through a Handler.
 * SearchTask is a Runnable that carries its own source list, query, listener and handler, so it
 * can run on any thread and posts its result through the handler it holds.
 */
package com.fyber.fairbid

import android.os.Handler

class PlacementSearcher(
    val backgroundHandler: Handler,
    val mainThreadHandler: Handler,
    val sourceList: List<AdInfo>
) {

    /**
     * Starts as the shared EMPTY task, whose null handler means running it delivers nothing.
     */
    var searchResult: SearchTask = SearchTask.empty()

    class SearchTask(
        private val sourceList: List<AdInfo>,
        private val query: String,
        private val callback: ItemsListener?,
        private val handler: Handler?
    ) : Runnable {

        override fun run() {
            var filteredList: List<AdInfo> = sourceList

            // Every word of the query has to match one of the placement's fields
            if (query.isNotEmpty()) {
                // The query is split on single spaces and each word narrows the list further; a
                // double space yields an empty word, which matches every placement.
                query.split(" ").forEach { word ->
                    filteredList = filteredList.filter { placement ->
                        sequenceOf(
                            placement.name,
                            placement.id.toString(),
                            placement.adType.toString()
                        )
                            .plus(
                                placement.extras.asSequence().map(Map<String, String>::values)
                                    .flatten()
                            )
                            .any { it.contains(word, true) }
                    }
                }
            }

            handler?.post { callback?.onItemsLoaded(filteredList) }
        }

        companion object {
            val EMPTY = SearchTask(listOf(), "", null, null)

            fun empty() = EMPTY
        }

    }

}
