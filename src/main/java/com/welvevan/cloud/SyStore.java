/*
 * Record of a stored item with its hash, name, FiletypeEnum type, size and time, plus lists of
 * Sytree and SyBlobs entries kept as the caller's ArrayLists.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class SyStore {
  final String filehash;
  final String name;
  final FiletypeEnum filetype;
  final long size;
  final long time;
  final ArrayList<Sytree> trees;
  final ArrayList<SyBlobs> blobs;
  public SyStore(
      String filehash,
      String name,
      FiletypeEnum filetype,
      long size,
      long time,
      ArrayList<Sytree> trees,
      ArrayList<SyBlobs> blobs) {
    this.filehash = filehash;
    this.name = name;
    this.filetype = filetype;
    this.size = size;
    this.time = time;
    this.trees = trees;
    this.blobs = blobs;
  }
  public String getFilehash() { return filehash; }
  public String getName() { return name; }
  public FiletypeEnum getFiletype() { return filetype; }
  public long getSize() { return size; }
  public long getTime() { return time; }
  public ArrayList<Sytree> getTrees() { return trees; }
  public ArrayList<SyBlobs> getBlobs() { return blobs; }

  @Override
  public boolean equals(Object obj) {
    boolean ret = false;
    if (obj instanceof SyStore) {
      SyStore other = (SyStore) obj;
      // Compares the scalar fields first, then the trees and blobs lists element by element in
      // order, so a store holding the same blobs in another order is unequal.
      ret = this.filehash.equals(other.filehash);
      ret = ret && this.name.equals(other.name);
      // filetype is an enum, so == compares it and a null matches null.
      ret = ret && this.filetype == other.filetype;
      ret = ret && this.size == other.size;
      ret = ret && this.time == other.time;
      ret = ret && this.trees.equals(other.trees);
      ret = ret && this.blobs.equals(other.blobs);

    }
    return ret;

  }

}
