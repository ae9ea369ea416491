/*
 * Mutable record of one ecommerce tracking event: action, URL, visit count, site id, current and
 * previous Unix timestamps, order id, revenue, tax, a discount flag and item data as a JSON
 * string. Instances sort by countOfCurrentVisit alone, and toString prints every field. They
 * travel as Parcelables in a fixed layout of four longs, five strings, two floats and a
 * one-element boolean array.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EcommerceInfo implements Comparable<EcommerceInfo>, Parcelable {

  long id;
  String actionName;
  String url;
  long countOfCurrentVisit;
  String idsite;
  long unixTimestamp;
  /**
   * Private unlike its neighbours, yet still parceled and printed by toString.
   */
  private long previousUnixTimestamp;
  String orderId;
  float grandTotal; // grand Total revenue of the transaction.
  float taxAmount;
  boolean discount;
  /**
   * Item details kept as a raw JSON string; this class does not parse it.
   */
  String itemJSON;

  /**
   * Orders by countOfCurrentVisit only: counts 3 and 5 give -1, and equal counts give 0 whatever
   * the other fields hold, so a sorted set such as TreeSet keeps just one event per count.
   */
  @Override
  public int compareTo(EcommerceInfo another) {
    if (getCountOfCurrentVisit() < another.getCountOfCurrentVisit()) {
      return -1;
    } else if (getCountOfCurrentVisit() == another.getCountOfCurrentVisit()) {
      return 0;
    } else {
      return 1;
    }
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getActionName() {
    return actionName;
  }

  public void setActionName(String actionName) {
    this.actionName = actionName;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public long getCountOfCurrentVisit() {
    return countOfCurrentVisit;
  }

  public void setCountOfCurrentVisit(long countOfCurrentVisit) {
    this.countOfCurrentVisit = countOfCurrentVisit;
  }

  public void setIdsite(String idsite) {
    this.idsite = idsite;
  }

  public String getIdsite() {
    return idsite;
  }

  public void setUnixTimestamp(long unixTimestamp) {
    this.unixTimestamp = unixTimestamp;
  }

  public long getUnixTimestamp() {
    return unixTimestamp;
  }

  public float getTaxAmount() {
    return taxAmount;
  }

  public void setTaxAmount(float taxAmount) {
    this.taxAmount = taxAmount;
  }

  public boolean isDiscount() {
    return discount;
  }

  public void setDiscount(boolean discount) {
    this.discount = discount;
  }

  public String getItemJSON() {
    return itemJSON;
  }

  public void setItemJSON(String itemJSON) {
    this.itemJSON = itemJSON;
  }

  public float getGrandTotal() {
    return grandTotal;
  }

  public void setGrandTotal(float grandTotal) {
    this.grandTotal = grandTotal;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public long getPreviousUnixTimestamp() {
    return previousUnixTimestamp;
  }

  public void setPreviousUnixTimestamp(long previousUnixTimestamp) {
    this.previousUnixTimestamp = previousUnixTimestamp;
  }


  @Override
  public String toString() {
    return "id=" + id +
      ", actionName=" + actionName +
      ", url=" + url +
      ", countOfCurrentVisit=" + countOfCurrentVisit +
      ", idSite=" + idsite +
      ", unixTimestamp=" + unixTimestamp +
      ", previousUnixTimestamp=" + previousUnixTimestamp +
      ", orderId=" + orderId +
      ", grandTotal=" + grandTotal +
      ", taxAmount=" + taxAmount +
      ", discount=" + discount +
      ", itemJSON=" + itemJSON;
  }


  public EcommerceInfo() {

  }

  /**
   * Reads longs, strings, floats and the flag in writeToParcel's order; reordering either side
   * shifts values into the wrong fields.
   */
  public EcommerceInfo(Parcel in) {
    //what ever order writeToParcel wrote the data, the things get pulled out in the same way
    id = in.readLong();
    countOfCurrentVisit = in.readLong();
    unixTimestamp = in.readLong();
    previousUnixTimestamp = in.readLong();
    actionName = in.readString();
    url = in.readString();
    idsite = in.readString();
    orderId = in.readString();
    itemJSON = in.readString();
    grandTotal = in.readFloat();
    taxAmount = in.readFloat();

    // Length one must match the array written, or readBooleanArray rejects it.
    boolean[] array = new boolean[1];
    in.readBooleanArray(array);
    discount = array[0];

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    //You have to write it in the same format it will come out
    dest.writeLong(id);
    dest.writeLong(countOfCurrentVisit);
    dest.writeLong(unixTimestamp);
    dest.writeLong(previousUnixTimestamp);

    dest.writeString(actionName);
    dest.writeString(url);
    dest.writeString(idsite);
    dest.writeString(orderId);
    dest.writeString(itemJSON);

    dest.writeFloat(grandTotal); // grand Total revenue of the transaction.
    dest.writeFloat(taxAmount);

    // The single flag is wrapped in a one-element array to match the read side.
    boolean[] array = new boolean[]{discount};

    dest.writeBooleanArray(array);


  }

  /**
   * Android looks up this static CREATOR to rebuild instances and arrays from a Parcel.
   */
  public static final Creator<EcommerceInfo> CREATOR = new Creator<EcommerceInfo>() {
    @Override
    public EcommerceInfo createFromParcel(Parcel in) {
      return new EcommerceInfo(in);
    }

    @Override
    public EcommerceInfo[] newArray(int size) {
      return new EcommerceInfo[size];
    }
  };


}
