/*
 * Mutable record of one cached file, with an id, local and web paths, a favourite flag and two
 * modification stamps, offering plain getters and setters and no logic of its own.
 */
package com.branetra.news.model;

public class CacheItem {

  long id;

  String localPath;

  String wwwPath;

  boolean favourite;

  /**
   * Local modification time is a long, while the remote one below is kept as a String; this class
   * never compares or converts the two.
   */
  long lastModifiedLocallyTimestamp;

  String lastModifiedOnRemoteServer;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getLocalPath() {
    return localPath;
  }

  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  public String getWwwPath() {
    return wwwPath;
  }

  public void setWwwPath(String wwwPath) {
    this.wwwPath = wwwPath;
  }

  public boolean isFavourite() {
    return favourite;
  }

  public void setFavourite(boolean favourite) {
    this.favourite = favourite;
  }

  public long getLastModifiedLocallyTimestamp() {
    return lastModifiedLocallyTimestamp;
  }

  public void setLastModifiedLocallyTimestamp(long lastModifiedLocallyTimestamp) {
    this.lastModifiedLocallyTimestamp = lastModifiedLocallyTimestamp;
  }

  public String getLastModifiedOnRemoteServer() {
    return lastModifiedOnRemoteServer;
  }

  public void setLastModifiedOnRemoteServer(String lastModifiedOnRemoteServer) {
    this.lastModifiedOnRemoteServer = lastModifiedOnRemoteServer;
  }
}
