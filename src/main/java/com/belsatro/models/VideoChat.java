package com.belsatro.models;

/**
 * Carries a single token string, which stays null until it is assigned.
 */
public class VideoChat {

  public String token;

  public VideoChat() {}
}
