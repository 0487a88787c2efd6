package com.syteza.htmlarchive;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of AudioItems with a cursor (the current track), repeat and shuffle modes and the
 * metadata of the screen that owns it. PlaylistExpander builds one from a screen's four track
 * arrays; PlaylistLoader reads and writes it as AudioNNNNN_playlist.json in the app's files.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** AUTOMATIC is the player's advance at the end of a track. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	private static final String TAG = "Playlist";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final Random RANDOM = new Random();

	/** "AudioNNNNN/playlist_490642_529499_NNNNN" for the shipped lists. */
	public String id;
	public String title;
	/** The assets folder of the asset tracks. */
	public String folder;
	/** The screen class; the player's notification reopens it. */
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state; the screens save its name() as "playerState". */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** The index of the current track in play order, -1 for none. */
	public int trackPosition = -1;
	public String description;
	public String author;
	public String artwork;
	public String category;
	public String copyright;
	public String language;
	public String version;
	public String date;
	public String album;

	/** The tracks in play order. */
	private final List<AudioItem> items = new ArrayList<>();
	/** The row each entry of items had before any shuffle. */
	private final List<Integer> originalIndexes = new ArrayList<>();

	/**
	 * True when a row of the types array is expandable (podcast or playlist), so the list has to
	 * be built by the playlist manager. The files array must have as many rows.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		if (types.length != files.length)
		{
			Log.w(TAG, "track types and files differ in length: " + types.length + " / " + files.length);
			return false;
		}
		for (String type : types)
		{
			if (isExpandableType(AudioItem.TrackType.fromName(type)))
			{
				return true;
			}
		}
		return false;
	}

	/** Every screen calls this before comparing playlists; there is nothing to check. */
	public static void checkConsistency()
	{
	}

	public int size()
	{
		return items.size();
	}

	/** Null if the index is not valid. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return isValidIndex(trackPosition) ? trackPosition : -1;
	}

	public void setCurrentIndex(int index)
	{
		trackPosition = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(trackPosition);
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && (index == trackPosition);
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	/**
	 * Moves the cursor to the next track and returns it. ONE_TRACK repeats the current track on an
	 * AUTOMATIC advance only; past the end the list wraps unless repeat is OFF, which returns null
	 * and leaves the cursor where it is.
	 */
	public AudioItem next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return null;
		}
		if ((AdvanceReason.AUTOMATIC == reason) && (RepeatMode.ONE_TRACK == repeatMode)
				&& isValidIndex(trackPosition))
		{
			return items.get(trackPosition);
		}
		int index = getCurrentIndex() + 1;
		if (index >= items.size())
		{
			if (RepeatMode.OFF == repeatMode)
			{
				return null;
			}
			index = 0;
		}
		trackPosition = index;
		return items.get(index);
	}

	/** Moves the cursor back; before the first track it wraps with ALL_TRACKS, else stays on it. */
	public AudioItem previous()
	{
		if (items.isEmpty())
		{
			return null;
		}
		int index = getCurrentIndex() - 1;
		if (index < 0)
		{
			index = (RepeatMode.ALL_TRACKS == repeatMode) ? items.size() - 1 : 0;
		}
		trackPosition = index;
		return items.get(index);
	}

	/**
	 * Reorders the tracks by shuffleMode: a new random order for SHUFFLE, the original order for
	 * SEQUENTIAL. The current track stays current.
	 */
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			positions.add(i);
		}
		if (ShuffleMode.SHUFFLE == shuffleMode)
		{
			Collections.shuffle(positions, RANDOM);
		}
		else
		{
			Collections.sort(positions, new Comparator<Integer>()
			{
				@Override
				public int compare(Integer a, Integer b)
				{
					return originalIndexes.get(a).compareTo(originalIndexes.get(b));
				}
			});
		}
		List<AudioItem> oldItems = new ArrayList<>(items);
		List<Integer> oldIndexes = new ArrayList<>(originalIndexes);
		items.clear();
		originalIndexes.clear();
		for (int position : positions)
		{
			items.add(oldItems.get(position));
			originalIndexes.add(oldIndexes.get(position));
		}
		trackPosition = (null == current) ? -1 : indexOf(current);
	}

	/** The position of this very item, -1 if absent. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i) == item)
			{
				return i;
			}
		}
		return -1;
	}

	/** The position of the first track with this uri, -1 if absent. */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if ((null != uri) && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	/** The track's uri, which is also its cache key; null if the index is not valid. */
	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (null == item) ? null : item.uri;
	}

	/** Same playlist id; false for null. */
	public boolean isSamePlaylist(Playlist other)
	{
		return (null != other) && ((null == id) ? (null == other.id) : id.equals(other.id));
	}

	/** The very same list. */
	public boolean matches(Object other)
	{
		return other == this;
	}

	/** The same tracks (by uri) in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		if ((null == other) || (other.items.size() != items.size()))
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			String uri = items.get(i).uri;
			String otherUri = other.items.get(i).uri;
			if ((null == uri) ? (null != otherUri) : !uri.equals(otherUri))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isExpandableType(AudioItem.TrackType type)
	{
		return (AudioItem.TrackType.PODCAST == type) || (AudioItem.TrackType.PLAYLIST == type);
	}

	// ---- the playlist file ----

	private static final String KEY_SAVED_AT = "savedAt";
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_FOLDER = "folder";
	private static final String KEY_OWNER = "ownerClassName";
	private static final String KEY_SOURCE = "source";
	private static final String KEY_SHUFFLE_MODE = "shuffleMode";
	private static final String KEY_REPEAT_MODE = "repeatMode";
	private static final String KEY_TRACK_POSITION = "trackPosition";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_ORDER = "order";
	private static final String KEY_ITEMS = "items";
	private static final String KEY_URI = "uri";
	private static final String KEY_TYPE = "type";
	private static final String[] METADATA_KEYS = { "description", "author", "artwork", "category",
			"copyright", "language", "version", "date", "album" };

	private String[] metadata()
	{
		return new String[] { description, author, artwork, category, copyright, language, version, date, album };
	}

	private void setMetadata(String[] values)
	{
		description = values[0];
		author = values[1];
		artwork = values[2];
		category = values[3];
		copyright = values[4];
		language = values[5];
		version = values[6];
		date = values[7];
		album = values[8];
	}

	JSONObject toJson(long savedAt) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put(KEY_SAVED_AT, savedAt);
		json.put(KEY_ID, id);
		json.put(KEY_TITLE, title);
		json.put(KEY_FOLDER, folder);
		json.put(KEY_OWNER, ownerClassName);
		json.put(KEY_SOURCE, nameOf(source));
		json.put(KEY_SHUFFLE_MODE, nameOf(shuffleMode));
		json.put(KEY_REPEAT_MODE, nameOf(repeatMode));
		json.put(KEY_TRACK_POSITION, trackPosition);
		json.put(KEY_PLAYER_STATE, nameOf(playerState));
		String[] values = metadata();
		for (int i = 0; i < METADATA_KEYS.length; i++)
		{
			json.put(METADATA_KEYS[i], values[i]);
		}
		JSONArray order = new JSONArray();
		JSONArray tracks = new JSONArray();
		for (int i = 0; i < items.size(); i++)
		{
			AudioItem item = items.get(i);
			JSONObject track = new JSONObject();
			track.put(KEY_URI, item.uri);
			track.put(KEY_TITLE, item.title);
			track.put("description", item.description);
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			track.put(KEY_TYPE, nameOf(item.type));
			tracks.put(track);
			order.put(originalIndexes.get(i).intValue());
		}
		json.put(KEY_ORDER, order);
		json.put(KEY_ITEMS, tracks);
		return json;
	}

	/** Throws JSONException for a missing item list, IllegalArgumentException for unknown names. */
	static Playlist fromJson(JSONObject json) throws JSONException
	{
		Playlist playlist = new Playlist();
		playlist.id = string(json, KEY_ID);
		playlist.title = string(json, KEY_TITLE);
		playlist.folder = string(json, KEY_FOLDER);
		playlist.ownerClassName = string(json, KEY_OWNER);
		String name = string(json, KEY_SOURCE);
		playlist.source = (null == name) ? PlaylistSource.AUTOMATIC : PlaylistSource.valueOf(name);
		name = string(json, KEY_SHUFFLE_MODE);
		playlist.shuffleMode = (null == name) ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(name);
		name = string(json, KEY_REPEAT_MODE);
		playlist.repeatMode = (null == name) ? RepeatMode.OFF : RepeatMode.valueOf(name);
		name = string(json, KEY_PLAYER_STATE);
		playlist.playerState = (null == name) ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.valueOf(name);
		String[] values = new String[METADATA_KEYS.length];
		for (int i = 0; i < METADATA_KEYS.length; i++)
		{
			values[i] = string(json, METADATA_KEYS[i]);
		}
		playlist.setMetadata(values);
		JSONArray tracks = json.getJSONArray(KEY_ITEMS);
		JSONArray order = json.optJSONArray(KEY_ORDER);
		boolean hasOrder = (null != order) && (order.length() == tracks.length());
		for (int i = 0; i < tracks.length(); i++)
		{
			JSONObject track = tracks.getJSONObject(i);
			name = string(track, KEY_TYPE);
			AudioItem item = new AudioItem(string(track, KEY_URI), string(track, KEY_TITLE),
					string(track, "description"),
					(null == name) ? AudioItem.TrackType.AUDIO : AudioItem.TrackType.valueOf(name));
			item.artist = string(track, "artist");
			item.album = string(track, "album");
			item.year = string(track, "year");
			playlist.items.add(item);
			playlist.originalIndexes.add(hasOrder ? order.getInt(i) : i);
		}
		playlist.setCurrentIndex(json.optInt(KEY_TRACK_POSITION, -1));
		return playlist;
	}

	private static String string(JSONObject json, String key) throws JSONException
	{
		return json.isNull(key) ? null : json.getString(key);
	}

	private static String nameOf(Enum<?> value)
	{
		return (null == value) ? null : value.name();
	}

	/**
	 * Reads and writes a playlist file in the app's private files. load() throws
	 * FileNotFoundException for a missing file and IOException for any other failure; a load
	 * cancelled through state returns normally with isCancelled() true.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

		/** Written with CANCELLED from the main thread by the managers. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in ms since the epoch; valid after load() or save(). */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void load(Context context, String fileName) throws IOException
		{
			setState(LoaderState.RUNNING);
			try
			{
				File file = context.getFileStreamPath(fileName);
				byte[] bytes = readAll(context.openFileInput(fileName));
				if (null == bytes)
				{
					return; // cancelled
				}
				json = new JSONObject(new String(bytes, UTF_8));
				timestamp = json.optLong(KEY_SAVED_AT, file.lastModified());
				setState(LoaderState.FINISHED);
			}
			catch (IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException("Unreadable playlist file " + fileName, e);
			}
		}

		/** The Playlist from what load() read. */
		public Playlist getPlaylist(Context context) throws IOException
		{
			if (null == json)
			{
				throw new IOException("No playlist file has been read");
			}
			try
			{
				return fromJson(json);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException("Invalid playlist file", e);
			}
		}

		/** Writes the playlist given to the constructor. */
		public void save(Context context, String fileName) throws IOException
		{
			if (null == playlist)
			{
				throw new IOException("No playlist to save");
			}
			setState(LoaderState.RUNNING);
			try
			{
				long now = System.currentTimeMillis();
				byte[] bytes = playlist.toJson(now).toString().getBytes(UTF_8);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(bytes);
				}
				finally
				{
					out.close();
				}
				timestamp = now;
				setState(LoaderState.FINISHED);
			}
			catch (IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException("Cannot write playlist file " + fileName, e);
			}
		}

		public boolean isCancelled()
		{
			return LoaderState.CANCELLED == state;
		}

		public boolean isFailed()
		{
			return LoaderState.FAILED == state;
		}

		public boolean isPending()
		{
			return LoaderState.PENDING == state;
		}

		public boolean isRunning()
		{
			return LoaderState.RUNNING == state;
		}

		/** A cancel written to state from another thread is never overwritten. */
		private synchronized void setState(LoaderState newState)
		{
			LoaderState current;
			do
			{
				current = state;
				if (LoaderState.CANCELLED == current)
				{
					return;
				}
			}
			while (!STATE.compareAndSet(this, current, newState));
		}

		/** Null when cancelled while reading. */
		private byte[] readAll(InputStream in) throws IOException
		{
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					if (isCancelled())
					{
						return null;
					}
					out.write(buffer, 0, count);
				}
				return isCancelled() ? null : out.toByteArray();
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * Builds a Playlist from a screen's four track arrays (files, titles, descriptions, types).
	 * asset, audio and stream rows become one track each; podcast rows (RSS 2.0 feeds) and
	 * playlist rows (.m3u or .pls) are fetched over HTTP by expand() and replaced by their
	 * entries. expand() runs on a worker thread and stops when cancel() is called.
	 */
	public static class PlaylistExpander
	{
		private enum ExpanderState { PENDING, RUNNING, FINISHED }

		private static final int CONNECT_TIMEOUT_MILLIS = 15000;
		private static final int READ_TIMEOUT_MILLIS = 30000;

		/** The assets folder of the tracks; also the id when built from a Context. */
		public String path;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String description;
		public String author;
		public String artwork;
		public String category;
		public String copyright;
		public String language;
		public String version;
		public String date;
		public String album;
		/** The track to make current; the first one when not valid. */
		public int trackPosition;

		private final String id;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile ExpanderState state = ExpanderState.PENDING;
		private volatile boolean cancelled;
		private volatile boolean expanded;
		private volatile HttpURLConnection connection;

		/** Screen side: fill in path and the modes, then addTracks() and build(). */
		public PlaylistExpander(Context context)
		{
			this.id = null;
		}

		/** Manager side: the playlist id (also its folder) and title, then expand() and build(). */
		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.path = id;
			this.title = title;
		}

		/**
		 * Reads the four arrays and adds their tracks. Expandable rows need the network and are
		 * left to the playlist manager.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			addRows(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
			return this;
		}

		/** Adds the rows' tracks, fetching podcast feeds and remote playlists. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			expanded = true;
			addRows(files, titles, descriptions, trackTypes, true);
			return this;
		}

		/** Stops expand() at its next check and aborts a running fetch. */
		public void cancel()
		{
			cancelled = true;
			HttpURLConnection running = connection;
			if (null != running)
			{
				running.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return ExpanderState.PENDING == state;
		}

		public boolean isRunning()
		{
			return ExpanderState.RUNNING == state;
		}

		/** Null when cancelled, or when expand() produced no track. */
		public Playlist build()
		{
			if (cancelled || (expanded && tracks.isEmpty()))
			{
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = (null != id) ? id : path;
			playlist.folder = (null != path) ? path : id;
			playlist.title = title;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = (null != shuffleMode) ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = (null != repeatMode) ? repeatMode : RepeatMode.OFF;
			playlist.setMetadata(new String[] { description, author, artwork, category, copyright,
					language, version, date, album });
			for (int i = 0; i < tracks.size(); i++)
			{
				playlist.items.add(tracks.get(i));
				playlist.originalIndexes.add(i);
			}
			playlist.trackPosition = playlist.isValidIndex(trackPosition) ? trackPosition
					: (tracks.isEmpty() ? -1 : 0);
			if (ShuffleMode.SHUFFLE == playlist.shuffleMode)
			{
				playlist.shuffle();
			}
			return playlist;
		}

		private void addRows(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch)
		{
			state = ExpanderState.RUNNING;
			try
			{
				for (int row = 0; row < files.length; row++)
				{
					if (cancelled)
					{
						return;
					}
					String file = (null == files[row]) ? "" : files[row].trim();
					String rowTitle = at(titles, row);
					String rowDescription = at(descriptions, row);
					AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, row));
					if (file.isEmpty())
					{
						continue;
					}
					if (!isExpandableType(type))
					{
						tracks.add(new AudioItem(file, rowTitle, rowDescription, type));
					}
					else if (!fetch)
					{
						Log.w(TAG, "Row " + row + " (" + type + ") is expanded by the playlist manager only");
					}
					else
					{
						try
						{
							List<AudioItem> entries = (AudioItem.TrackType.PODCAST == type)
									? parseFeed(fetch(file, false))
									: parsePlaylist(file, fetch(file, true), rowDescription);
							if (cancelled)
							{
								return;
							}
							tracks.addAll(entries);
						}
						catch (IOException | XmlPullParserException | RuntimeException e)
						{
							// A row that cannot be fetched is left out; build() fails only when
							// no row gave a track. After cancel() has disconnected it, the
							// connection can throw a RuntimeException instead of an IOException.
							if (!cancelled)
							{
								Log.w(TAG, "Cannot expand row " + row + ": " + file, e);
							}
						}
					}
				}
			}
			finally
			{
				state = ExpanderState.FINISHED;
			}
		}

		private static String at(String[] values, int index)
		{
			return ((null != values) && (index < values.length) && (null != values[index])) ? values[index] : "";
		}

		/** The body of a 2xx answer; a playlist must not be an HTML page. */
		private byte[] fetch(String address, boolean playlist) throws IOException
		{
			if (cancelled)
			{
				throw new IOException("Cancelled");
			}
			URLConnection opened = new URL(address).openConnection();
			if (!(opened instanceof HttpURLConnection))
			{
				throw new IOException("Not an http(s) URL: " + address);
			}
			HttpURLConnection http = (HttpURLConnection) opened;
			connection = http;
			try
			{
				if (cancelled)
				{
					throw new IOException("Cancelled");
				}
				http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
				http.setReadTimeout(READ_TIMEOUT_MILLIS);
				http.setInstanceFollowRedirects(true);
				int code = http.getResponseCode();
				if ((code < 200) || (code > 299))
				{
					throw new IOException("HTTP " + code + " for " + address);
				}
				String contentType = http.getContentType();
				if (playlist && (null != contentType)
						&& contentType.toLowerCase(Locale.US).startsWith("text/html"))
				{
					throw new IOException("Not a playlist (" + contentType + "): " + address);
				}
				InputStream in = http.getInputStream();
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						if (cancelled)
						{
							throw new IOException("Cancelled");
						}
						out.write(buffer, 0, count);
					}
					return out.toByteArray();
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				connection = null;
				http.disconnect();
			}
		}

		/**
		 * The audio enclosures of an RSS 2.0 feed, one AUDIO track per item. The channel's
		 * metadata fills the expander's fields that are still empty.
		 */
		private List<AudioItem> parseFeed(byte[] document) throws IOException, XmlPullParserException
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(document), null);
			List<AudioItem> entries = new ArrayList<>();
			String channelTitle = null;
			String channelAuthor = null;
			String itemTitle = null;
			String itemDescription = null;
			String itemAuthor = null;
			String enclosureUrl = null;
			String enclosureType = null;
			boolean inItem = false;
			for (int event = parser.getEventType(); XmlPullParser.END_DOCUMENT != event; event = parser.next())
			{
				if (cancelled)
				{
					return entries;
				}
				if (XmlPullParser.END_TAG == event && "item".equals(tagName(parser)))
				{
					inItem = false;
					boolean audio = (null == enclosureType) || enclosureType.isEmpty()
							|| enclosureType.toLowerCase(Locale.US).startsWith("audio/");
					if ((null != enclosureUrl) && !enclosureUrl.isEmpty() && audio)
					{
						AudioItem item = new AudioItem(enclosureUrl, itemTitle, itemDescription, AudioItem.TrackType.AUDIO);
						item.album = channelTitle;
						item.artist = (null != itemAuthor) ? itemAuthor : channelAuthor;
						entries.add(item);
					}
					continue;
				}
				if (XmlPullParser.START_TAG != event)
				{
					continue;
				}
				String name = tagName(parser);
				int depth = parser.getDepth();
				if (1 == depth && !"rss".equals(name))
				{
					throw new IOException("Not an RSS feed: <" + name + ">");
				}
				if ("item".equals(name))
				{
					inItem = true;
					itemTitle = itemDescription = itemAuthor = enclosureUrl = enclosureType = null;
				}
				else if (inItem && (4 == depth))
				{
					if ("enclosure".equals(name))
					{
						enclosureUrl = parser.getAttributeValue(null, "url");
						enclosureType = parser.getAttributeValue(null, "type");
					}
					else if ("title".equals(name))
					{
						itemTitle = parser.nextText().trim();
					}
					else if ("description".equals(name) || ("itunes:summary".equals(name) && null == itemDescription))
					{
						itemDescription = parser.nextText().trim();
					}
					else if ("itunes:author".equals(name))
					{
						itemAuthor = parser.nextText().trim();
					}
				}
				else if (!inItem && (3 == depth))
				{
					if ("title".equals(name))
					{
						channelTitle = parser.nextText().trim();
					}
					else if ("itunes:author".equals(name))
					{
						channelAuthor = parser.nextText().trim();
						author = (null == author) ? channelAuthor : author;
					}
					else if ("description".equals(name) && null == description)
					{
						description = parser.nextText().trim();
					}
					else if ("itunes:image".equals(name) && null == artwork)
					{
						artwork = parser.getAttributeValue(null, "href");
					}
					else if ("category".equals(name) && null == category)
					{
						category = parser.nextText().trim();
					}
					else if ("copyright".equals(name) && null == copyright)
					{
						copyright = parser.nextText().trim();
					}
					else if ("language".equals(name) && null == language)
					{
						language = parser.nextText().trim();
					}
				}
			}
			if (entries.isEmpty())
			{
				throw new IOException("Feed has no audio enclosures");
			}
			return entries;
		}

		/** "itunes:author" whether or not the parser processes namespaces. */
		private static String tagName(XmlPullParser parser)
		{
			String prefix = parser.getPrefix();
			return (null == prefix) ? parser.getName() : prefix + ":" + parser.getName();
		}

		/** The entries of an .m3u (#EXTINF titles) or .pls ([playlist], FileN=, TitleN=) document. */
		private List<AudioItem> parsePlaylist(String address, byte[] document, String rowDescription) throws IOException
		{
			String text = new String(document, UTF_8);
			if (text.startsWith("\uFEFF"))
			{
				text = text.substring(1);
			}
			String[] lines = text.split("\r\n|\r|\n");
			List<String[]> found = new ArrayList<>(); // { uri, title }
			boolean pls = false;
			for (String line : lines)
			{
				if (!line.trim().isEmpty())
				{
					pls = "[playlist]".equalsIgnoreCase(line.trim());
					break;
				}
			}
			if (pls)
			{
				TreeMap<Integer, String[]> numbered = new TreeMap<>();
				for (String line : lines)
				{
					int equals = line.indexOf('=');
					if (equals < 0)
					{
						continue;
					}
					String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
					String value = line.substring(equals + 1).trim();
					int field = key.startsWith("file") ? 0 : (key.startsWith("title") ? 1 : -1);
					if (field < 0)
					{
						continue;
					}
					try
					{
						Integer number = Integer.valueOf(key.substring(0 == field ? 4 : 5));
						String[] entry = numbered.get(number);
						if (null == entry)
						{
							entry = new String[2];
							numbered.put(number, entry);
						}
						entry[field] = value;
					}
					catch (NumberFormatException notNumbered)
					{
						// e.g. a "FileCount=" line
					}
				}
				for (String[] entry : numbered.values())
				{
					if ((null != entry[0]) && !entry[0].isEmpty())
					{
						found.add(entry);
					}
				}
			}
			else
			{
				String pendingTitle = null;
				for (String line : lines)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						pendingTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
					}
					else if (!line.isEmpty() && !line.startsWith("#"))
					{
						found.add(new String[] { line, pendingTitle });
						pendingTitle = null;
					}
				}
			}
			if (found.isEmpty())
			{
				throw new IOException("Playlist has no entries: " + address);
			}
			List<AudioItem> entries = new ArrayList<>();
			URL base = new URL(address);
			for (String[] entry : found)
			{
				String uri = new URL(base, entry[0]).toString();
				String entryTitle = ((null != entry[1]) && !entry[1].isEmpty()) ? entry[1] : Uri.parse(uri).getLastPathSegment();
				entries.add(new AudioItem(uri, entryTitle, rowDescription, AudioItem.TrackType.AUDIO));
			}
			return entries;
		}
	}
}
