/*
 * Gson target for a list of airport search results under "results".
 */
package com.belsatro.api.responseobjects;

import com.belsatro.models.AirportSearchResult;

import java.util.List;

public class AirportSearchResponse {
    public List<AirportSearchResult> results;
}
