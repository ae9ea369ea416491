/*
 * Holds a breaking news item as five strings (title, article URL, two headlines and a time) and
 * passes it between Android components as a Parcelable, with the Parcel constructor reading the
 * strings in the same order writeToParcel writes them.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class BreakingNews implements Parcelable {

  String title;

  String articleURL;

  String articleHeadline1;

  String articleHeadline2;

  String time;


  public String getArticleURL() {
    return articleURL;
  }

  /**
   * Always empty, since the item carries no body text.
   */
  public String getText(){
    return "";
  }

  /**
   * Joins the raw fields without null checks, so time "14:05" and headline "Storm" give "14:05 |
   * Storm", while null values appear as "null".
   */
  public String getSubTitle(){
    return time +" | "+ articleHeadline2;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Returns "" for null or empty, as getArticleHeadline2 does.
   */
  public String getArticleHeadline1() {
    return TextUtils.isEmpty(articleHeadline1) ? "" : articleHeadline1;
  }

  public String getArticleHeadline2() {
    return TextUtils.isEmpty(articleHeadline2) ? "" : articleHeadline2;
  }

  public BreakingNews(){

  }

  /**
   * Changing the order here without changing writeToParcel would swap the string fields.
   */
  public BreakingNews(Parcel in) {
    //what ever order writeToParcel wrote the data, the things get pulled out in the same way
    title = in.readString();
    articleURL = in.readString();
    articleHeadline1 = in.readString();
    articleHeadline2 = in.readString();
    time = in.readString();

  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    dest.writeString(title);
    dest.writeString(articleURL);
    dest.writeString(articleHeadline1);
    dest.writeString(articleHeadline2);
    dest.writeString(time);
  }

  public static final Creator<BreakingNews> CREATOR = new Creator<BreakingNews>() {
    @Override
    public BreakingNews createFromParcel(Parcel in) {
      return new BreakingNews(in);
    }

    @Override
    public BreakingNews[] newArray(int size) {
      return new BreakingNews[size];
    }
  };


}
