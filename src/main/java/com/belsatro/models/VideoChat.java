/*
 * Serializable holder for a single video-chat token string.
 */
package com.belsatro.models;

import java.io.Serializable;

public class VideoChat implements Serializable {

  public String token;

  public VideoChat() {}
}
