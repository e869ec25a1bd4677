package com.belsatro.models;

import java.io.Serializable;

/**
 * Carries a single token string, which stays null until it is assigned.
 */
public class VideoChat implements Serializable {

  public String token;

  public VideoChat() {}
}
