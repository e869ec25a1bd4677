/*
 * Gson target for a list of aircraft search results under "results".
 */
package com.belsatro.api.responseobjects;

import com.belsatro.models.AircraftSearchResult;

import java.util.List;

public class AircraftSearchResponse {
    public List<AircraftSearchResult> results;
}
