/*
 * Supplies the body of an HTTP request and its content type. An empty content makes HttpClient
 * send the request as a GET.
 */
package com.fyber.fairbid.http.requests

interface PostBodyProvider {
    val content: String
    val contentType: String
}
