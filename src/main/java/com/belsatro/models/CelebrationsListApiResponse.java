/*
 * Gson target for an API response holding a plain list of celebration strings.
 */
package com.belsatro.models;

import java.util.List;

public class CelebrationsListApiResponse {
    public List<String> celebrations;
}
