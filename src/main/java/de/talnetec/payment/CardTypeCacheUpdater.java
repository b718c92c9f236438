/*
 * Produces the CardTypeIdentifier used for card brand lookups. It prefers fresh range data from
 * the server, then the JSON copy cached on disk, then the built-in CardTypeDefaultIdentifier.
 * getLatestCardTypeIdentifier sends the hash of the last accepted download with a GET request. A
 * non-empty parsed reply is written raw to the cache file and turned into range objects, and its
 * SHA-256 hex is kept in SharedPreferences for the next request. Server and cache data share one
 * Gson mapping through parseJsonInput and CardBrandDataEntity. Failures at each stage fall through
 * to the next source instead of propagating.
 */
package de.talnetec.payment;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import de.talnetec.papi.PapiHttpMethod;
import de.talnetec.papi.PapiRequestCandidate;
import de.talnetec.papi.PapiResponse;
import de.talnetec.papi.PapiRestAdapter;
import de.talnetec.papi.PapiTypedByteArray;
import de.talnetec.papi.PapiTypedInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CardTypeCacheUpdater {

    /**
     * Lives in fileDir. Each accepted download replaces its whole content, and it is read back
     * only when the server yields no usable data.
     */
    private static final String CACHE_FILE_NAME = "mpos_sdk_iin_cache.json";
    /**
     * SharedPreferences key for the hex hash of the bytes last written to the cache file; that
     * hash is appended to the request path.
     */
    private static final String PREFERENCE_HASH_KEY = "iin_json_hash";
    private static final String RANGES_URL =
            "/v1/get-iin-and-aid-ranges";

    private final SharedPreferences sharedPreferences;
    private final PapiRestAdapter restAdapter;
    private final File fileDir;
    private final Gson gson;

    CardTypeCacheUpdater(SharedPreferences sharedPreferences, PapiRestAdapter restAdapter,
                         File fileDir, Gson gson) {
        this.sharedPreferences = sharedPreferences;
        this.restAdapter = restAdapter;
        this.fileDir = fileDir;
        this.gson = gson;
    }

    /**
     * Sources are tried in order: server, cache file, built-in table. The server result is used
     * only if the body parses to a non-empty list. A null body, an empty list or any exception
     * leaves cardTypeIdentifier null and moves on to the cache.
     */
    public CardTypeIdentifier getLatestCardTypeIdentifier() {
        final File cacheFile = new File(fileDir, CACHE_FILE_NAME);
        // Read before the request; it is null until the first successful update.
        final String hash = getHash();

        CardTypeIdentifier cardTypeIdentifier = null;
        try {
            final PapiTypedByteArray cardBrandJson = fetchCardBrandJsonFromServer(hash);

            if (cardBrandJson != null) {
                final List<CardBrandDataEntity> cardBrandDataEntities =
                        parseJsonInput(cardBrandJson.in());
                // Gson returns null for an empty body, so isEmpty then throws and the catch below
                // treats it like a failed download.
                if (!cardBrandDataEntities.isEmpty()) {
                    // The raw bytes are cached rather than a re-serialised list, so the hash
                    // computed below is taken over exactly the bytes on disk.
                    writeToFile(cacheFile, cardBrandJson.bytes());
                    cardTypeIdentifier = cardTypeIdentifierFromEntities(cardBrandDataEntities);
                    final byte[] bytesHash = Utils.constructSha256Hash(cardBrandJson.bytes());
                    final String hashHexString = Utils.bytesToHex(bytesHash);

                    // Stored last, only after the write and the build succeed; if either throws,
                    // the previous hash stays and is sent again on the next call.
                    setHash(hashHexString);
                }
            }

        } catch (Exception e) {
            // in case we cannot fetch latest data from the server we just keep the usual
            // flow
        }

        // Reached after any server failure. A missing or empty cache file, unparsable JSON or a
        // null parse result all raise IOException or RuntimeException and select the built-in
        // defaults.
        if (cardTypeIdentifier == null) {
            try {
                final List<CardBrandDataEntity> cardBrandEntities =
                        getCardSchemesFromCache(cacheFile);
                cardTypeIdentifier = cardTypeIdentifierFromEntities(cardBrandEntities);
            } catch (IOException | RuntimeException e) {
                cardTypeIdentifier = new CardTypeDefaultIdentifier();
            }
        }
        return cardTypeIdentifier;
    }

    private void setHash(String hash) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a later getHash in the same process already sees the new value.
        sharedPreferences.edit().putString(PREFERENCE_HASH_KEY, hash).apply();
    }

    private String getHash() {
        return sharedPreferences.getString(PREFERENCE_HASH_KEY, null);
    }

    /**
     * Builds RANGES_URL plus "/" plus the hash; a stored hash "ab12" gives
     * "/v1/get-iin-and-aid-ranges/ab12". A null hash goes through Utils.nullToEmpty first. Returns
     * null when the adapter gives no response or the response has no body.
     */
    private PapiTypedByteArray fetchCardBrandJsonFromServer(String currentHash) throws IOException {
        final String url = RANGES_URL + "/" + Utils.nullToEmpty(currentHash);
        final PapiRequestCandidate requestCandidate = PapiRequestCandidate.create(url,
                PapiHttpMethod.GET);
        final PapiResponse response = restAdapter.send(requestCandidate);
        if (response != null) {
            final PapiTypedInput body = response.getBody();
            if (body != null) {
                // Buffered into memory because the same bytes are parsed, written to the cache and
                // hashed.
                return readBodyToBytesIfNecessary(body);
            }
        }
        return null;
    }

    /**
     * Closing the reader also closes input, so callers hand over ownership of the stream. Gson
     * returns null when the input is empty.
     */
    private List<CardBrandDataEntity> parseJsonInput(InputStream input)
            throws UnsupportedEncodingException {
        // The anonymous TypeToken subclass keeps the generic element type that a plain List.class
        // would lose to erasure.
        final Type typeToParse =
                new TypeToken<List<CardBrandDataEntity>>() {
                }.getType();
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(input, "UTF-8");
            return gson.fromJson(reader, typeToParse);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Each entity adds one CardMetaData plus its valid IIN and AID ranges; invalid ranges are
     * dropped one by one rather than failing the whole list. A null range list inside an entity
     * throws NullPointerException, which both callers catch.
     */
    private CardTypeIdentifier cardTypeIdentifierFromEntities(
            List<CardBrandDataEntity> entities) {

        final List<CardTypeIdentifier.IinRange> iinRanges = new ArrayList<>();
        final List<CardTypeIdentifier.AidRange> aidRanges = new ArrayList<>();
        final List<CardMetaData> cardMetaDataList = new ArrayList<>();

        for (CardBrandDataEntity entity : entities) {
            final CardBrand cardBrand = new CardBrand(entity.getId(), entity.getName());
            final CardType cardType;
            // Only the exact code "DD" means debit; any other value, including a missing cardType,
            // becomes CREDIT.
            if ("DD".equals(entity.getCardType())) {
                cardType = CardType.DEBIT;
            } else {
                cardType = CardType.CREDIT;
            }
            final CardMetaData cardMetaData = new CardMetaData(cardBrand,
                    cardType, entity.getPanLengthMin(), entity.getPanLengthMax());
            cardMetaDataList.add(cardMetaData);

            for (CardBrandDataEntity.IinRangeEntity iinEntity : entity.getIinRanges()) {
                final CardTypeIdentifier.IinRange iinRange =
                        iinRangeFromEntity(iinEntity, cardMetaData);
                if (iinRange != null) {
                    iinRanges.add(iinRange);
                }
            }
            for (CardBrandDataEntity.AidRangeEntity aidEntity : entity.getAidRanges()) {
                final CardTypeIdentifier.AidRange aidRange =
                        aidRangeFromEntity(aidEntity, cardMetaData);
                if (aidRange != null) {
                    aidRanges.add(aidRange);
                }
            }
        }
        return new CardTypeIdentifier(iinRanges, aidRanges, cardMetaDataList);
    }

    /**
     * Returns null when start or end is not an int, or when the two differ in digit count, so the
     * IinRange length check cannot throw here. Leading zeros are lost: "0451" parses to 451 with
     * length 3. Example: "51".."55" gives length 2, while "9".."10" is dropped.
     */
    private CardTypeIdentifier.IinRange iinRangeFromEntity(CardBrandDataEntity.IinRangeEntity entity,
                                                           CardMetaData cardMetaData) {
        final int start;
        final int end;
        try {
            start = Integer.parseInt(entity.getStart());
            end = Integer.parseInt(entity.getEnd());
            final int startLength = String.valueOf(start).length();
            final int endLength = String.valueOf(end).length();
            if (startLength == endLength) {
                return new CardTypeIdentifier.IinRange(cardMetaData, start, end, startLength);
            }
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    /**
     * Only a null prefix is rejected. An empty one is kept and, sorted last by CardTypeIdentifier,
     * matches any AID that no longer prefix matched.
     */
    private CardTypeIdentifier.AidRange aidRangeFromEntity(
            CardBrandDataEntity.AidRangeEntity entity, CardMetaData cardMetaData) {
        String start = entity.getStart();
        if (start == null ) return null;

        return new CardTypeIdentifier.AidRange(cardMetaData, start);
    }

    /**
     * Missing and zero-length files are reported as IOExceptions so the caller falls back to the
     * defaults; parseJsonInput closes the opened stream.
     */
    private List<CardBrandDataEntity> getCardSchemesFromCache(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File with name " + file.getName() + " doesn't exist ");
        }
        final long length = file.length();
        if (length > 0) {
            final FileInputStream inputStream = new FileInputStream(file);
            return parseJsonInput(inputStream);
        } else {
            throw new IOException("File is empty");
        }
    }

    /**
     * FileOutputStream truncates an existing file, so each write replaces the cache entirely. A
     * failed close is ignored, but a failed write propagates.
     */
    private void writeToFile(File file, byte[] bytes) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A byte-array body is returned as is. Any other body is read fully into a new
     * PapiTypedByteArray with the same MIME type, and its stream is closed.
     */
    private PapiTypedByteArray readBodyToBytesIfNecessary(PapiTypedInput body) throws IOException {
        final PapiTypedByteArray result;
        if (body instanceof PapiTypedByteArray) {
            result =  (PapiTypedByteArray) body;
        } else {
            final String bodyMime = body.mimeType();
            final InputStream inputStream = body.in();
            try {
                final byte[] bodyBytes = Utils.inputStreamToBytes(inputStream);
                result = new PapiTypedByteArray(bodyMime, bodyBytes);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gson mapping of one brand entry in the server and cache JSON. Absent list keys keep the
     * empty-list defaults, and absent pan lengths stay 0.
     */
    private static final class CardBrandDataEntity {

        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("cardType")
        String cardType;
        @SerializedName("pan_length_min")
        private int panLengthMin;
        @SerializedName("pan_length_max")
        private int panLengthMax;
        @SerializedName("aid_range")
        private List<AidRangeEntity> aidRanges = Collections.emptyList();
        @SerializedName("iin_ranges")
        private List<IinRangeEntity> iinRanges = Collections.emptyList();

        public String getCardType() {
            return cardType;
        }

        public int getPanLengthMax() {
            return panLengthMax;
        }

        public int getPanLengthMin() {
            return panLengthMin;
        }

        public List<AidRangeEntity> getAidRanges() {
            return aidRanges;
        }

        public List<IinRangeEntity> getIinRanges() {
            return iinRanges;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        private static final class AidRangeEntity {

            @SerializedName("starts_with")
            private String start;

            public String getStart() {
                return start;
            }
        }

        private static final class IinRangeEntity {

            /**
             * Mapped by field name as "start" and "end", kept as strings, and parsed in
             * iinRangeFromEntity.
             */
            private String start;
            private String end;

            public String getStart() {
                return start;
            }

            public String getEnd() {
                return end;
            }
        }
    }
}
