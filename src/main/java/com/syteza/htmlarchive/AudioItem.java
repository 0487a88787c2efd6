package com.syteza.htmlarchive;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an asset file relative to Playlist.folder, a remote audio file or a
 * live stream.
 */
public class AudioItem implements Parcelable
{
	/** The row types of R.array.AudioNNNNN_track_types, written there in lower case. */
	public enum TrackType
	{
		ASSET, AUDIO, STREAM, PODCAST, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** "asset" gives ASSET and so on; an unknown or empty name gives AUDIO. */
		public static TrackType fromName(String name)
		{
			if (null != name)
			{
				for (TrackType type : values())
				{
					if (type.name().equalsIgnoreCase(name.trim()))
					{
						return type;
					}
				}
			}
			return AUDIO;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

	/** Asset file name relative to Playlist.folder, or a URL. */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A shared sentinel that matches no track. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** Null-safe isSameAs(): two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return (null == a) ? (null == b) : a.isSameAs(b);
	}

	/** Opened with getAssets().openFd(folder + "/" + uri). */
	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** A remote audio file that may be downloaded into the cache. */
	public boolean isCacheable()
	{
		return type == TrackType.AUDIO;
	}

	/** Not an asset: the uri is worth appending to a share text. */
	public boolean isShareable()
	{
		return type != TrackType.ASSET;
	}

	/** Same uri; false for null and for empty(). */
	public boolean isSameAs(AudioItem other)
	{
		return (null != other) && (this != EMPTY) && (other != EMPTY)
				&& (null != uri) && uri.equals(other.uri);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(null == type ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String typeName = in.readString();
			item.type = (null == typeName) ? null : TrackType.valueOf(typeName);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
