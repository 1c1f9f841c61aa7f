/*
 * Marks a value that stands for an ad that could not be had or shown: a failed fetch result, or a
 * wrapped display error.
 */
package com.fyber.fairbid

interface DisplayError
