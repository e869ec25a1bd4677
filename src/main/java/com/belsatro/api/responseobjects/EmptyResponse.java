/*
 * Has no fields, so Gson parses any JSON object into an empty instance.
 */
package com.belsatro.api.responseobjects;

public class EmptyResponse {
}
