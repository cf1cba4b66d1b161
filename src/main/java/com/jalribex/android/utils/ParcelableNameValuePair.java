/*
 * Lets a name/value pair travel in an Android Parcel: writeToParcel writes name then value as
 * strings, and CREATOR rebuilds the pair from them.
 */
package com.jalribex.android.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableNameValuePair extends NameValuePair implements Parcelable
{
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.getName());
		out.writeString(this.getValue());
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<ParcelableNameValuePair> CREATOR
	= new Parcelable.Creator<ParcelableNameValuePair>()
	{
		public ParcelableNameValuePair createFromParcel(Parcel in)
		{
			return new ParcelableNameValuePair(in);
		}

		public ParcelableNameValuePair[] newArray(int size)
		{
			return new ParcelableNameValuePair[size];
		}
	};

    public ParcelableNameValuePair(Parcel in)
	{
		// Java evaluates arguments left to right, so the first string read becomes the name,
		// matching the write order.
		super(in.readString(), in.readString());
	}

}
