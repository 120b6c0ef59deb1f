import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Client for the online player service: login, online ranks,
 * ranking lists, ratings and partner item downloads.
 * Requests are composed as "|"-separated messages, encoded
 * and posted through HttpPoster.  Each response is parsed by
 * the matching handle method once the connection is idle.
 */
public final class ServiceSession
{

	/** The URL of the player service. */
	private String playerUrl;
	/** The URL of the download service. */
	private String playDwUrl;
	/** The player name from the last login request. */
	private String playerName;
	/** The user ID. */
	private String uuid;
	/** Stores status of the current session. */
	private int status;
	/** Connection used to post requests. */
	private HttpPoster connection;
	/** Set after a successful login response. */
	private boolean sessionReady = false;
	/** Stores online rank information. */
	private int[] onlineRanks = new int[30];
	/** Game ID. */
	private static String gameId;
	/** Partner code sent with login requests. */
	private String partnerCode;

	// values parsed from ranking list responses
	/** Count of entries in the last list. */
	private int entryCount = UNSET;
	/** Names of the entries. */
	private String[] entryNames = null;
	/** Ranks of the entries. */
	private int[] entryRanks = null;
	/** Scores of the entries. */
	private int[] entryScores = null;
	/** Detail values of the entries. */
	private int[][] entryDetails = null;
	/** Count of detail values for each entry. */
	private int detailCount = 0;
	/** Own rank from the last ranking list response. */
	private int ownRank = UNSET;
	/** Own score from the last ranking list response. */
	private int ownScore = UNSET;
	/** Own details from the last ranking list response. */
	private int[] ownDetails = null;
	/** String buffer for multiple messages in series. */
	private String requestBuffer = null;

	private int itemCount = 0;
	/** Number of leading items whose data follows the list. */
	private int dataItemCount = 0;
	private String[] itemNames;
	private int[] itemIds;
	private int[] itemSizes;

	private byte[] payload = null;

	private static final int UNSET = -666666;

	public ServiceSession(MIDlet midlet)
	{
		playerUrl = midlet.getAppProperty ("XPlayerURL");
		playDwUrl = midlet.getAppProperty ("XPlayDWURL");
		gameId = midlet.getAppProperty ("GGI");
		if (playerUrl == null || gameId == null || playDwUrl == null) {
			return;
		}

		connection = new HttpPoster();

		// device id handed on to the connection
		HttpPoster.carrierDeviceId = midlet.getAppProperty("CarrierDeviceId");
		partnerCode = new String();
		playerName = new String();
		for (int i=0; i < 30; i++) {
			onlineRanks[i] = UNSET;
		}
		sessionReady = false;
		clearEntries();

		// get the UUID from device memory, or generate/save a new one.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("UUID", true);
			if (rs.getNumRecords() >= 1) {
				byte[] buffer = rs.getRecord(1);
				uuid = new String(buffer);
			} else {
				uuid = generateUuid();
				byte[] buffer = uuid.getBytes();
				if (rs.getNumRecords() >= 1) {
					rs.setRecord(1, buffer, 0, buffer.length);
				} else {
					rs.addRecord(buffer, 0, buffer.length);
				}
			}
		} catch (Exception e) {
			// without a record store the device still gets an ID, for this run
			if (uuid == null) {
				uuid = generateUuid();
			}
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns a random 20-character string followed by the
	 * current time in seconds, used to identify the device.
	 *
	 * @return A UUID for the device.
	 */
	private static String generateUuid()
	{
		byte[] b = new byte[20];
		Random r = new Random();
		r.setSeed (System.currentTimeMillis());
		for (int i=0; i < 20; i++) {
			int j = r.nextInt() % 35; // ASCII value: [0-9a-y]
			if (j < 0) {
				j = -j;
			}
			b[i] = (byte)j;
			if (b[i] < 10) {
				b[i] += 48;
			} else {
				b[i] += 87;
			}
		}
		String uuid = new String (b);
		System.gc();
		return uuid + Integer.toString ((int)(System.currentTimeMillis() / 1000));
	}

	/**
	 * Returns true after a successful login response.
	 */
	public final boolean isSessionReady()
	{
		return sessionReady;
	}

	/**
	 * Sets the player name to be used for future requests.
	 *
	 * @param s The new player name to associate with the user ID
	 */
	public final void setPlayerName (String name)
	{
		playerName = new String (name);
	}

	/**
	 * Returns the player name on record for the user.  This name
	 * is updated from the login response.
	 *
	 * @return The player name on record for the current user
	 */
	public final String getPlayerName()
	{
		return playerName;
	}

	public final int getOnlineRank (int level)
	{
		return onlineRanks[level];
	}

	/**
	 * Returns the status of the current connection, or -1 while
	 * the connection is busy and -2 after it failed.
	 */
	public final int getResultStatus()
	{
		if (connection.isBusy()) {
			return -1;
		}
		if (connection.failed) {
			return -2;
		}
		return status;
	}

	public final void resetConnection()
	{
		connection.close();
	}

	public final void abortConnection()
	{
		connection.reset();
	}

	/**
	 * Packs a message into 6-bit values, each written as one of
	 * the characters [a-zA-Z0-9_-], starting with 'a' for zero.
	 *
	 * @param line A pre-formatted message to encode
	 *
	 * @return The encoded message
	 */
	private String encodeMessage (String line)
	{
		byte[] b = line.getBytes();
		int i = 0;
		int index = 0;
		int bitsLeft = 8;
		int bufLength = (b.length*8)/6;
		if ((b.length*8)%6 != 0) {
			bufLength += 2;
		} else {
			bufLength++;
		}
		byte[] buf = new byte[bufLength];
		for (int k=0; k < bufLength; k++) {
			buf[k] = 0;
		}

		while (i < b.length) {
			byte result = (byte)((b[i] & 255) >> 8 - bitsLeft);
			if (bitsLeft < 6) {
				i++;
				if (i < b.length) {
					result |= b[i] << bitsLeft;
					bitsLeft += 2;
				}
			} else {
				bitsLeft -= 6;
				if (bitsLeft == 0) {
					bitsLeft = 8;
					i++;
				}
			}
			result &= 63;
			byte thisChar = result;
			buf[index] = (thisChar < 26) ? (byte)(thisChar + (byte)'a')
				: (thisChar < 52) ? (byte)(thisChar + (byte)'A' - 26)
				: (thisChar < 62) ? (byte)(thisChar + (byte)'0' - 52)
				: (thisChar == 62) ? (byte)'_' : (byte)'-';
			index++;
		}
		return new String (buf, 0, index);
	}

	/** Position just past the last field read by fieldAt(). */
	private static int cursor = 0;

	/**
	 * Retrieves a section of a long string by breaking it at the
	 * appropriate delimiter.
	 * 
	 * @param message The long message string to parse
	 * @param index The zero-based index of the message section to grab
	 * 
	 * @return The extracted value for the indicated section
	 */
	private static String fieldAt (String message, int index)
	{
		int savedIndex = index;
		int start = 0;
		int end = message.indexOf ('|', 1);
		while (index > 0) {
			if (start == -1) {
				return null;
			} else {
				start = end;
			}
			end = message.indexOf ('|', start + 1);
			index--;
		}

		if (start == -1) {
			return null;
		} else if (end == -1) {
			end = message.length();
		}

		// every section but the first starts after a delimiter
		if (savedIndex > 0) {
			start++;
		}

		if (start == end) {
			return "";
		} else if (start > end) {
			return null;
		} else {
			try {
				char[] chars = new char [end - start];
				message.getChars (start, end, chars, 0);
				String s = new String (chars);
				cursor = end+1;
				return s;
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return null;
	}

	public final void sendRename()
	{
		String message = "f|" + 14 + "|i|" + gameId + "|n|" + playerName + "|p|"
			+ partnerCode + "|u|" + uuid + "|";
		message = encodeMessage (message);
		status = -100;
		connection.post (playerUrl, message);
	}

	public final void sendLogin (String ignored)
	{
		String message = "f|" + 11 + "|i|" + gameId + "|n|" + playerName + "|p|"
			+ partnerCode + "|u|" + uuid + "|";
		message = encodeMessage (message);
		status = -100;
		connection.post (playerUrl, message);
	}

	public final void handleLogin()
	{
		handleLoginResponse(11);
	}

	public final void handleRename()
	{
		handleLoginResponse(14);
	}

	/**
	 * Parses the response to a login (11) or name change (14)
	 * request.
	 */
	private void handleLoginResponse (int command)
	{
		if (command != 11 && command != 14) {
			return;
		}
		if (connection.isBusy()) {
			return;
		}

		if (connection.failed) {
			return;
		} else if (connection.result != null) {
			String field;
			field = fieldAt (connection.result, 0);
			if (field.compareTo ("f") != 0) {
				return;
			}

			field = fieldAt (connection.result, 1);
			if (field == null) {
				return;
			} else if (Integer.parseInt (field) != command) {
				return;
			}

			field = fieldAt (connection.result, 3);
			if (field == null) {
				return;
			} else if (field.compareTo ("e") == 0) {
				field = fieldAt (connection.result, 4);
				int errorCode = Integer.parseInt (field);
				status = errorCode;
				if (errorCode == 3) {
					field = fieldAt (connection.result, 5);
					if (field != null && field.compareTo ("d") == 0) {
						field = fieldAt (connection.result, 6);
						if (field.compareTo ("5 M7 error, contact Online Team") == 0) {
							status = -2;
						}
					}
				} else if (errorCode == 5) {
					playerName = fieldAt (connection.result, 6);
				}
			}
			else if (field.compareTo ("s") == 0) {
				status = 0;
				playerName = fieldAt (connection.result, 5);
				sessionReady = true;
			}
		}
	}

	/**
	 * Fills the onlineRanks array with stored data.
	 */
	public final void handleSyncResponse()
	{
		if (connection.isBusy()) {
			return;
		}

		if (connection.failed) {
			return;
		} else if (connection.result != null) {
			String field;
			field = fieldAt (connection.result, 0);
			if (field.compareTo ("f") != 0) {
				return;
			}

			field = fieldAt (connection.result, 1);
			if (Integer.parseInt (field) != 0) {
				return;
			}

			field = fieldAt (connection.result, 3);
			if (field.compareTo ("e") == 0) { // error
				field = fieldAt (connection.result, 4);
				status = Integer.parseInt (field);
				return;
			} else if (field.compareTo ("s") != 0) {
				return;
			}

			int i = 4;
			status = 0;
			while ((field = fieldAt (connection.result, i++)) != null
					&& field.length() != 0) {
				if (field.compareTo ("l") == 0) {
					field = fieldAt (connection.result, i++);
					int track = Integer.parseInt (field);
					field = fieldAt (connection.result, i++);
					if (field.compareTo ("r") == 0) {
						field = fieldAt (connection.result, i++);
						onlineRanks[track] = Integer.parseInt (field);
					}
				}
			}
		}
	}

	public final void beginBatch()
	{
		requestBuffer = "f|" + 0 + "|i|" + gameId + "|u|" + uuid;
	}

	public final void appendBatchItem (int points, int track, int[] details)
	{
		if (requestBuffer == null) {
			return;
		}

		requestBuffer += "|l|" + track + "|t|" + 1 + "|sl|" + 0 + "|s|" + points;
		for (int i=0; i < details.length; i++) {
			requestBuffer += "|l|" + track + "|t|" + 1
				+ "|sl|" + (i+1) + "|s|" + details[i];
		}
	}

	public final void sendBatch()
	{
		if (requestBuffer == null) {
			return;
		}
		connection.close();
		requestBuffer += "|";
		String message = encodeMessage (requestBuffer);
		status = -100;
		for (int i=0; i < 30; i++) {
			onlineRanks[i] = UNSET;
		}
		connection.post (playerUrl, message);
	}

	/**
	 * Trigger "f|12" request.
	 */
	public final void requestTopRanking (int track, int rows, int count)
	{
		connection.close();
		String message = "f|" + 12 + "|i|" + gameId + "|u|" + uuid
			+ "|p|" + 20 + "|" + "t|" + 1 + "|";
		if (track >= 0) {
			message += "l|" + track + "|";
		}
		message = encodeMessage (message);
		clearEntries();
		status = -100;
		detailCount = count;
		connection.post (playerUrl, message);
	}

	/**
	 * Parses the response to the "f|12" request.
	 */
	public final void handleTopRankingResponse()
	{
		if (connection.isBusy()) {
			return;
		}

		if (connection.failed) {
			return;
		} else if (connection.result != null) {

			String field;
			field = fieldAt (connection.result, 0);
			if (field.compareTo ("f") != 0) {
				return;
			}

			field = fieldAt (connection.result, 1);
			if (Integer.parseInt (field) != 12) {
				return;
			}

			field = fieldAt (connection.result, 3);
			if (field.compareTo ("e") == 0) { // error
				field = fieldAt (connection.result, 4);
				status = Integer.parseInt (field);
				return;
			} else if (field.compareTo ("s") != 0) {
				return;
			}

			status = 0;
			clearEntries();
			try {
				String response = connection.result;
				int i = 4;
				int fieldCount = 0;
				// field 4 is "y" when rank data follows, else "n"
				field = fieldAt (response, i++);
				if (field.compareTo ("y") == 0) {
					field = fieldAt (response, i++);
					ownRank = Integer.parseInt (field);
					if (ownRank < 0) {
						ownRank = UNSET;
						// skip the rank block
						i += 2 + detailCount;
						fieldCount -= (detailCount + 3);
						ownRank = UNSET;
						ownScore = UNSET;
						ownDetails = null;
					} else {
						i += 2;
						ownScore = Integer.parseInt (fieldAt (response, 7));
						if (detailCount > 0) {
							ownDetails = new int[detailCount];
						}
						for (int j=0; j < detailCount; j++) {
							field = fieldAt (response, i++);
							ownDetails[j] = Integer.parseInt (field);
						}
					}
				} else if (field.compareTo ("n") != 0) {
					return;
				}

				// count the fields of the response
				int pos = response.indexOf ('|', 1);
				while (pos != -1) {
					fieldCount++;
					pos = response.indexOf ('|', pos+1);
				}
				fieldCount -= 4;
				if (ownRank >= 0) {
					fieldCount -= (3 + detailCount);
				}
				entryCount = fieldCount / (3 + detailCount);

				if (entryCount > 0) {
					entryNames = new String[entryCount];
					entryRanks = new int[entryCount];
					entryScores = new int[entryCount];
					if (detailCount > 0) {
						entryDetails = new int[entryCount][detailCount];
					}
				}

				// i is positioned at the first entry
				for (int j=0; j < entryCount; j++) {
					field = fieldAt (response, i++);
					entryRanks[j] = Integer.parseInt (field);

					field = fieldAt (response, i++);
					entryNames[j] = new String (field);

					field = fieldAt (response, i++);
					entryScores[j] = Integer.parseInt (field);

					for (int k=0; k < detailCount; k++) {
						field = fieldAt (response, i++);
						entryDetails[j][k] = Integer.parseInt (field);
					}
				}
			} catch (Exception e) {
				status = 40;
			}
		}
	}

	/**
	 * Trigger "f|13" request.
	 */
	public final void requestNearbyRanking (int track, int rows, int count)
	{
		connection.close();
		String message = "f|" + 13 + "|i|" + gameId + "|u|" + uuid
			+ "|p|" + 10 + "|" + "t|" + 1 + "|";
		if (track >= 0) {
			message += "l|" + track + "|";
		}
		message = encodeMessage (message);
		clearEntries();
		status = -100;
		detailCount = count;
		connection.post (playerUrl, message);
	}

	/**
	 * Parses the response to the "f|13" request.
	 */
	public final void handleNearbyRankingResponse()
	{
		if (connection.isBusy()) {
			return;
		}

		if (connection.failed) {
			return;
		} else if (connection.result != null) {

			String field;
			field = fieldAt (connection.result, 0);
			if (field.compareTo ("f") != 0) {
				return;
			}

			field = fieldAt (connection.result, 1);
			if (Integer.parseInt (field) != 13) {
				return;
			}

			field = fieldAt (connection.result, 3);
			if (field.compareTo ("e") == 0) { // error
				field = fieldAt (connection.result, 4);
				status = Integer.parseInt (field);
				return;
			} else if (field.compareTo ("s") != 0) {
				return;
			}

			status = 0;
			clearEntries();
			try {
				String response = connection.result;
				int i = 0;
				// count the fields of the response
				int fieldCount = 0;
				int pos = response.indexOf ('|', 1);
				while (pos != -1) {
					fieldCount++;
					pos = response.indexOf ('|', pos+1);
				}
				fieldCount -= 3;
				entryCount = fieldCount / (3 + detailCount);
				if (entryCount > 0) {
					entryNames = new String[entryCount];
					entryRanks = new int[entryCount];
					entryScores = new int[entryCount];
					if (detailCount > 0) {
						entryDetails = new int[entryCount][detailCount];
					}
				}
				i = 4;

				// i is positioned at the first entry
				for (int j=0; j < entryCount; j++) {
					field = fieldAt (response, i++);
					entryRanks[j] = Integer.parseInt (field);

					field = fieldAt (response, i++);
					entryNames[j] = new String (field);

					field = fieldAt (response, i++);
					entryScores[j] = Integer.parseInt (field);

					for (int pp=0; pp < detailCount; pp++) {
						field = fieldAt (response, i++);
						entryDetails[j][pp] = Integer.parseInt (field);
					}
				}
			} catch (Exception e) {
				status = 40;
			}
		}
	}

	/**
	 * Returns the own rank from the last ranking list response.
	 * @return UNSET if none was received
	 */
	public final int getOwnRank()
	{
		return ownRank;
	}

	/**
	 * Returns the own score from the last ranking list response.
	 * @return UNSET if none was received
	 */
	public final int getOwnScore()
	{
		return ownScore;
	}

	/**
	 * Returns the own details from the last ranking list response.
	 * @return null if none were received
	 */
	public final int[] getOwnDetails()
	{
		return ownDetails;
	}

	/**
	 * Copies the cached entries into the given arrays.
	 * @return false if there are no entries or the arrays are too small
	 */
	public final boolean copyEntriesTo (String[] names, int[] ranks,
			int[] scores, int[][] details)
	{
		if (entryCount <= 0 || entryNames == null) {
			return false;
		} else if (names == null || names.length < entryCount
				|| ranks == null || ranks.length < entryCount
				|| scores == null || scores.length < entryCount) {
			return false;
		}

		System.arraycopy (entryNames, 0, names, 0, entryCount);
		System.arraycopy (entryRanks, 0, ranks, 0, entryCount);
		System.arraycopy (entryScores, 0, scores, 0, entryCount);
		if (entryDetails != null && detailCount > 0) {
			if (details == null || details.length < entryCount
					|| details[0].length < detailCount) {
				return false;
			}
			System.arraycopy (entryDetails, 0, details, 0, entryCount);
		}
		return true;
	}

	/**
	 * Returns the count of entries found in the last list response.
	 * Call the matching handle method first.
	 *
	 * @return -1 if no list is present
	 */
	public final int getEntryCount()
	{
		if (entryNames == null) {
			return -1;
		} else {
			return entryCount;
		}
	}

	/** Clears cache of the current entry list. */
	private void clearEntries()
	{
		entryNames = null;
		entryRanks = null;
		entryScores = null;
		entryDetails = null;
		ownRank = UNSET;
		ownScore = UNSET;
		ownDetails = null;
		entryCount = UNSET;
		System.gc();
	}

	/**
	 * Sets the partner code sent with login requests.
	 */
	public final void setPartnerCode(String code)
	{
		partnerCode = new String (code);
	}

	public final void sendRating (int rating)
	{
		connection.close();
		String message = "f|" + 8 + "|i|" + gameId + "|u|" + uuid + "|s|" + rating + "|";
		message = encodeMessage (message);
		status = -100;
		connection.post (playerUrl, message);
	}

	public final void handleRatingResponse()
	{
		if (connection.isBusy()) {
			return;
		}

		if (connection.failed) {
			return;
		} else if (connection.result != null) {
			String field;
			field = fieldAt (connection.result, 0);
			if (field.compareTo ("f") != 0) {
				return;
			}

			field = fieldAt (connection.result, 1);
			if (Integer.parseInt (field) != 8) {
				return;
			}

			field = fieldAt (connection.result, 3);
			if (field.compareTo ("e") == 0) { // error
				field = fieldAt (connection.result, 4);
				status = Integer.parseInt (field);
				return;
			} else if (field.compareTo ("s") != 0) {
				return;
			}
			status = 0;
		}
	}

	public final void sendDeleteAccount()
	{
		connection.close();
		String message = "f|" + 9 + "|i|" + gameId + "|u|" + uuid + "|";
		message = encodeMessage (message);
		status = -100;
		connection.post (playerUrl, message);
	}

	public final void handleDeleteAccountResponse()
	{
		if (connection.isBusy()) {
			return;
		}

		if (connection.failed) {
			return;
		} else if (connection.result != null) {
			String field;
			field = fieldAt (connection.result, 1);
			if (Integer.parseInt (field) != 9) {
				return;
			}

			field = fieldAt (connection.result, 3);
			if (field.compareTo ("e") == 0) { // error
				field = fieldAt (connection.result, 4);
				status = Integer.parseInt (field);
				return;
			} else if (field.compareTo ("s") != 0) {
				return;
			}
			status = 0;
		}
	}

	/**
	 * Sends a partner item list request (command 15)
	 * to the download service.
	 */
	public final void sendPartnerRequest (int command, String partnerPrefix)
	{
		connection.close();
		int offset = 0;
		int length = 100;
		String message = "f|" + 15 + "|i|" + gameId + "|u|"
			+ uuid + "|p|" + partnerPrefix + "|";
		// window of items to return
		message += "of|" + offset + "|len|" + length + "|";

		message = encodeMessage (message);
		status = -100;
		connection.post (playDwUrl, message);
	}

	public final void handleItemsResponse (boolean hasDataCount)
	{
		if (connection.isBusy()) {
			return;
		}

		if (connection.isFailed()) {
			return;
		} else if (connection.result != null) {
			String field;
			String response = connection.result;

			clearItems();
			field = fieldAt (response, 1);
			if (Integer.parseInt (field) == 1) {
				status = 31;
			} else if (Integer.parseInt (field) != 3) {
				status = 32;
			} else {
				itemCount = Integer.parseInt (fieldAt (response, 2));
				int i = 3;
				if (hasDataCount) {
					i++;
					dataItemCount = Integer.parseInt (fieldAt (response, 3));
				} else {
					dataItemCount = 0;
				}

				if (itemCount <= 0 || itemCount > 100) {
					itemCount = 0;
					status = 32;
				} else {
					itemNames = new String[100];
					itemIds = new int[100];
					itemSizes = new int[100];

					for (int j=0; j < itemCount; j++) {
						field = fieldAt (response, i++);
						if (field.length() != 0) {
							itemNames[j] = field;
						} else {
							itemNames[j] = null;
						}

						field = fieldAt (response, i++);
						itemIds[j] = Integer.parseInt (field);

						// third field of each item is skipped
						i++;

						field = fieldAt (response, i++);
						itemSizes[j] = Integer.parseInt (field);
					}

					status = 0;
				}
			}
			connection.result = null;
		}
	}

	private void clearItems()
	{
		itemNames = null;
		itemIds = null;
		itemSizes = null;
		itemCount = 0;
	}

	public final int getItemCount()
	{
		return itemCount;
	}

	public final int getDataItemCount()
	{
		return dataItemCount;
	}

	public final String getItemName (int index)
	{
		return itemNames[index];
	}


	/**
	 * Sends an item request (command 5) to the download service.
	 */
	public final void sendItemRequest (String item)
	{
		connection.close();
		if (item == null) {
			return;
		}
		String message = "f|" + 5 + "|i|" + gameId + "|u|" + uuid + "|p|" + item + "|";

		message = encodeMessage (message);
		status = -100;
		connection.post (playDwUrl, message);
	}

	/**
	 * Stores the raw bytes of the last response.
	 */
	public final void captureResponseBytes()
	{
		if (connection.isBusy()) {
			return;
		}

		if (connection.isFailed()) {
			return;
		} else if (connection.result != null) {
			if (connection.buffer != null) {
				payload = connection.buffer.toByteArray();
			} else {
				payload = connection.result.getBytes();
			}
			status = 0;
		}
	}

	public final byte[] getPayload()
	{
		return payload;
	}

	/**
	 * Clears the item list and the stored payload.
	 */
	public final void reset()
	{
		clearItems();
		payload = null;
	}

	/**
	 * Sends form data (command 37) to the download service.
	 * Each row ends with its offset, length and data values.
	 */
	public final void sendFormData (String[][] form)
	{
		String param = "p";
		String message = "f|" + 37 + "|i|" + gameId + "|u|" + uuid;
		String suffix;
		for (int i=0; i < form.length; i++) {
			int j = 0;
			for (j=0; j < form[i].length - 3; j++) {
				if (form[i][j] != null) {
					suffix = Integer.toString (i) + 'x' + Integer.toString (j);
					message += "|" + param + suffix + "|" + form[i][j];
				}
			}
			suffix = Integer.toString (i);
			message += "|of" + suffix + "|" + form[i][j++];
			message += "|len" + suffix + "|" + form[i][j++];
			message += "|d" + suffix + "|" + form[i][j];
		}
		message += "|";

		message = encodeMessage (message);
		status = -100;
		connection.post (playDwUrl, message);
	}

	/**
	 * Returns the bytes of one item from the last binary response.
	 * @return null if the index is out of range or there is no data
	 */
	public final byte[] getPayloadSegment (int index)
	{
		if (index < 0 || index >= itemCount || itemSizes == null
				|| connection.buffer == null) {
			return null;
		} else {
			byte[] bytes = connection.buffer.toByteArray();
			long start = cursor;
			for (int j=0; j < index; j++) {
				if (itemSizes[j] < 0) {
					return null;
				}
				start += itemSizes[j];
			}

			int size = itemSizes[index];
			if (size < 0 || start < 0 || start + size > bytes.length) {
				return null;
			}
			byte[] segment = new byte[size];
			System.arraycopy (bytes, (int)start, segment, 0, size);
			return segment;
		}
	}

	public final void setStoreResponse (boolean store)
	{
		if (connection != null) {
			HttpPoster.setStoreResponse(store);
		}
	}

}
