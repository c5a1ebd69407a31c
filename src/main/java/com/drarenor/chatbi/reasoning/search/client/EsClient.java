/*
 * Contract for sending GET, DELETE, PUT and POST requests by path, returning response text.
 */
package com.drarenor.chatbi.reasoning.search.client;

public interface EsClient {
    String doGet(String url);

    String doDelete(String url);

    String doPut(String url, String param);

    String doPost(String url, String param);

}
