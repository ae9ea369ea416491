/*
 * Carries one product between components as a Parcelable. writeToParcel and the Parcel constructor
 * share one field order, and CREATOR rebuilds single objects and arrays.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One product of a transaction (see TransactionInfo): SKU, name, category and price without tax.
 */
public class ProductInfo implements Parcelable {

    String sku;
    String name;
    String category;
    double taxFreePrice;

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public double getTaxFreePrice() {
        return taxFreePrice;
    }

    public ProductInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public ProductInfo(Parcel in) {
        sku = in.readString();
        name = in.readString();
        category = in.readString();
        taxFreePrice = in.readDouble();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must go at the same place here and in the Parcel constructor, or every later
        // field is read from the wrong offset.
        dest.writeString(sku);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeDouble(taxFreePrice);
    }

    @Override
    public String toString() {
        return "sku: " + sku + ", name: " + name + ", category: " + category + ", taxFreePrice: " + taxFreePrice;
    }

    /**
     * Android finds this field by the name CREATOR. newArray only allocates, leaving each slot
     * null.
     */
    public static final Parcelable.Creator<ProductInfo> CREATOR = new Parcelable.Creator<ProductInfo>() {
        public ProductInfo createFromParcel(Parcel in) {
            return new ProductInfo(in);
        }

        public ProductInfo[] newArray(int size) {
            return new ProductInfo[size];
        }
    };
}
