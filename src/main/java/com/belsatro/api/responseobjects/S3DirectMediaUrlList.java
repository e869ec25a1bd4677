/*
 * Gives Api a concrete Class for a JSON array of entries, since a Class cannot carry List's type
 * argument.
 */
package com.belsatro.api.responseobjects;

import com.belsatro.models.S3DirectMediaUrl;

import java.util.ArrayList;

public class S3DirectMediaUrlList extends ArrayList<S3DirectMediaUrl> {

}
