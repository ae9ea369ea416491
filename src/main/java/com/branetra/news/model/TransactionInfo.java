/*
 * Carries an order's identifier, affiliation, totals, nonce and product list, and turns them into
 * two external forms. toJSON builds an object whose orderItems array holds one four-element array
 * per product, while writeToParcel and the Parcel constructor move the same fields through a
 * Parcel. The getters and setters share the fields directly, so toJSON reads whatever products
 * were last set. The parcel writer and reader must keep one field order, with products carried
 * inside a nested Bundle.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all information of a transaction, including list of
 * products. Implements {@link Parcelable} to enable save & restore inside of a
 * {@link Bundle}.
 * 
 * @see ProductInfo
 */
public class TransactionInfo implements Parcelable {

    private static final String TAG = "TransactionInfo";

    String transId;
    String affiliation;
    double orderTotal;
    double taxTotal;
    String nonce;

    /**
     * Set only through setProducts, which copies the given list, or through the Parcel
     * constructor. getProducts hands out this list itself, so changes a caller makes to it show up
     * in toJSON and in parceling.
     */
    ArrayList<ProductInfo> products;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public List<ProductInfo> getProducts() {
        return products;
    }

    public void setProducts(List<ProductInfo> products) {
        this.products = new ArrayList<ProductInfo>(products);
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(double orderTotal) {
        this.orderTotal = orderTotal;
    }

    public double getTaxTotal() {
        return taxTotal;
    }

    public void setTaxTotal(double taxTotal) {
        this.taxTotal = taxTotal;
    }

    /**
     * Returns a JSON-encoded string of the transaction.
     * 
     * @return The JSON string.
     */
    public String toJSON() {


        JSONObject js = new JSONObject();

        JSONArray items = new JSONArray();

        // Each product becomes a positional array of sku, name, category and tax-free price. A
        // product that fails to encode is logged and dropped, and the remaining products are still
        // sent.
        for (ProductInfo product : getProducts()) {
            try {
                JSONArray skuInfos = new JSONArray();
                skuInfos.put(product.getSku());
                skuInfos.put(product.getName());
                skuInfos.put(product.getCategory());
                skuInfos.put(product.getTaxFreePrice());
                items.put(skuInfos);

            } catch (JSONException ex) {
                Log.w(TAG, "Error: ", ex);
            }
        }

        try {

            // With no encodable products the method returns an empty string rather than an object
            // holding only totals, so callers must treat an empty result as no transaction.
            if(items.length() == 0 ) {
                return "";
            }

            js.put("orderItems", items);
            js.put("grandTotal", getOrderTotal());
            js.put("taxAmount", getTaxTotal());
            js.put("orderIdNonce", getNonce());

        } catch (JSONException ex) {
            Log.w(TAG, "Error: ", ex);
            return "";
        }

        return js.toString();
    }

    @Override
    public String toString() {

        return "transId: " + transId + ", affiliation: " + affiliation + ", orderTotal: " + orderTotal
                + ", taxTotal: " + taxTotal + ", nonce: " + nonce + ", products: " + products;
    }

    public TransactionInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the exact order the Parcel constructor reads them: three strings,
        // two doubles, then the bundle. Reordering either side shifts every later value.
        dest.writeString(transId);
        dest.writeString(affiliation);
        dest.writeString(nonce);
        dest.writeDouble(orderTotal);
        dest.writeDouble(taxTotal);

        Bundle productsBundle = new Bundle();
        productsBundle.putParcelableArrayList("products", products);

        dest.writeBundle(productsBundle);
    }

    public TransactionInfo(Parcel in) {
        this.transId = in.readString();
        this.affiliation = in.readString();
        this.nonce = in.readString();
        this.orderTotal = in.readDouble();
        this.taxTotal = in.readDouble();
        // The ProductInfo class loader is passed so the bundle can rebuild the ProductInfo objects
        // stored inside it.
        Bundle productsBundle = in.readBundle(ProductInfo.class.getClassLoader());
        this.products = productsBundle.getParcelableArrayList("products");
    }

    public static final Parcelable.Creator<TransactionInfo> CREATOR = new Parcelable.Creator<TransactionInfo>() {
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in);
        }

        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
