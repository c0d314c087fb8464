package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.lm.util.Data;
import com.tormevo.sanctuary.srs.v8.common.PiKey;
import com.tormevo.sanctuary.srs.v8.common.SignatureVerifier;
import com.tormevo.sanctuary.srs.v8.common.SignedPackage;
import com.tormevo.sanctuary.srs.v8.common.TextCodec;
import com.tormevo.sanctuary.srs.v8.common.VerificationException;
import com.tormevo.sanctuary.util.Transformer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A signed license file.
 * 
 */
@SuppressWarnings("unchecked")
public class SignedSlip extends EnvelopeHolder 
	implements LicensePackage, SignedPackage
{
	/**
	 * Keyed by product id alone, so a later entry with the same id replaces an earlier one; only
	 * the legacy stream reads this map.
	 */
	protected TreeMap productsById = new TreeMap();
	/**
	 * Keyed by product id and SKU, so entries that share an id but differ in SKU are all kept; the
	 * normal product list and writeBody read this map.
	 */
	protected TreeMap productsByKey = new TreeMap();
	/**
	 * Holds the full framed file (checksum, length, body) exactly as it was read, still encoded;
	 * writeSlipToFile writes these bytes back unchanged.
	 */
	protected byte[] slipBytes = null;
	private String fileName;
	private String filePath;

	/**
	 * Starting state for both checksum routines; reading and writing must use the same seed or
	 * every file fails the check.
	 */
	protected static final int checksumSeed = -403099198;

	public SignedSlip() {
		super();
	}

	public SignedSlip(InputStream in) throws IOException {
		readFrom(in);
	}

	/**
	 * Builds a slip from its text form. Each decoded char is narrowed to one byte, so the text is
	 * expected to carry only values 0 to 255. Decoding or framing errors surface as SlipException
	 * 7002.
	 */
	public SignedSlip(String text) throws IOException, SlipException {
		try {
			final String cooked = TextCodec.decodeSlip(text);
			final byte[] slipBytes = new byte[cooked.length()];
			for (int i = 0; i < cooked.length(); i++) {
				slipBytes[i] = (byte) cooked.charAt(i);
			}
			readFrom(new ByteArrayInputStream(slipBytes));
		} catch (IllegalArgumentException iae) {
			throw new SlipException(7002);
		} catch (StringIndexOutOfBoundsException sioobe) {
			throw new SlipException(7002);
		}
	}
	
	/**
	 * Shares rather than copies: after this call both slips use the same maps and byte array, so a
	 * change through either one shows in the other.
	 */
	public void setReferences(SignedSlip other) {
		productsById = other.productsById;
		productsByKey = other.productsByKey;
		slipBytes = other.slipBytes;
		envelope = other.envelope;
	}

	/**
	 * Read a license file from a binary stream. Parse the stream and populate internal
	 * data structures.
	 * 
	 * @param in Input stream.
	 * @exception IOException thrown for low-level I/O errors and parsing errors.
	 */
	private void readFrom(InputStream in) throws IOException {
		final DataInputStream din = new DataInputStream(in);
		// Cleared first so a failed read never leaves bytes from an earlier slip behind.
		slipBytes = null;
		final ByteArrayOutputStream carbonCopy = new ByteArrayOutputStream();
		final DataOutputStream carbonCopyOutput = new DataOutputStream(carbonCopy);
		// Frame layout is a 4-byte checksum, then a 4-byte body length, both big-endian, then the
		// body.
		final int checksum = din.readInt();
		final int slipLen = din.readInt();
		carbonCopyOutput.writeInt(checksum);
		carbonCopyOutput.writeInt(slipLen);
		// Rejects lengths above one million before allocating the buffer. A negative length is not
		// caught here; it fails when the array is allocated.
		if (slipLen > 1000000) throw new IOException(Data.CORRUPTED_FILE);
		final byte[] slipBytes = new byte[slipLen];
		din.readFully(slipBytes);
		din.close();
		carbonCopyOutput.write(slipBytes);
		carbonCopyOutput.close();
		final ByteArrayInputStream body = new ByteArrayInputStream(slipBytes);
		// Also decodes slipBytes in place, so the checksum has to be computed before the body is
		// parsed.
		final int testChecksum = computeChecksum(slipBytes);
		if (testChecksum != checksum) throw new IOException(Data.CORRUPTED_FILE);
		parseBody(body);
		// Assigned only after parsing succeeds, so a corrupt file leaves slipBytes null.
		this.slipBytes = carbonCopy.toByteArray();
	}

	/**
	 * Parse the envelope and all product entries.
	 * 
	 * @param in Body of the slip file.
	 * @exception IOException thrown for parsing errors.
	 */
	private void parseBody(InputStream in) throws IOException {
		// Any parse failure, including bad counts or missing lines, is reported as the single
		// CORRUPTED_FILE IOException.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			final TreeMap envelopeMap = new TreeMap();
			// Filled into local maps and assigned to the fields only at the end, so a failed parse
			// keeps the previous contents.
			final TreeMap productsById = new TreeMap();
			final TreeMap productsByKey = new TreeMap();

			readEnvelopeMap(reader, envelopeMap);

			final int productCount = Integer.parseInt(reader.readLine());
			for (int i = 0; i < productCount; i++) {
				final OrderedProductInfo product = readProductInfo(reader);
				product.setOwnerPackage(this);
				productsById.put(new Integer(product.getProductId()), product);
				productsByKey.put(new PiKey(product.getProductId(), 
					product.getSkuId()), product);
			}

			envelope = envelopeMap;
			this.productsById = productsById;
			this.productsByKey = productsByKey;
		} catch (Exception e) {
			throw new IOException(Data.CORRUPTED_FILE);
		}
	}

	/**
	 * Decode the owner names and the licensed company when they are encoded.
	 */
	private String decodeEnvelopeValue(String key, String value) {
		// Only the owner names and the company are decoded. An empty value, or one that decodes to
		// empty or null, is kept as stored.
		if (value != null && value.length() > 0 &&
				(key.equals("e.first") ||
				 key.equals("e.last") ||
				 key.equals("licensed.company"))) {
			final String decodedValue = TextCodec.decode(value);
			if (decodedValue != null && decodedValue.length() > 0) {
				value = decodedValue;
			}
		}
		return value;
	}

	/**
	 * Read the slip file envelope.
	 * 
	 * @param reader Lines with a text representation of the slip file.
	 * @param resultMap Values of the envelope.
	 * @exception IOException thrown for parsing errors.
	 */
	private void readEnvelopeMap(BufferedReader reader, TreeMap resultMap) 
		throws IOException 
	{
		// A map is stored as a count line followed by alternating key and value lines. A null line
		// at end of stream makes parseInt throw.
		final int mapSize = Integer.parseInt(reader.readLine());
		for (int i = 0; i < mapSize; i++) {
			final String key = reader.readLine();
			final String value = reader.readLine();
			resultMap.put(key, decodeEnvelopeValue(key, value));
		}
	}

	/**
	 * Read a product entry.
	 * 
	 * @param reader Lines with a text representation of the slip file.
	 * @return The product entry.
	 * @exception IOException thrown for parsing errors.
	 */
	private OrderedProductInfo readProductInfo(BufferedReader reader) throws IOException {
		final TreeMap standardMap = new TreeMap();
		final TreeMap customMap = new TreeMap();
		// The standard map is read before the custom map; writeProductInfo keeps the same order.
		readEnvelopeMap(reader, standardMap);
		readEnvelopeMap(reader, customMap);
		return new OrderedProductInfo(standardMap, customMap);
	}

	@Override
	public boolean verify() throws SanctException {
	    try
	    {
	    	// Verification errors are turned into SlipException 7013; a plain false result is
	    	// passed back to the caller unchanged.
	    	return SignatureVerifier.verify(this);
	    }
	    catch (VerificationException e)
	    {
	    	throw new SlipException(7013);
	    }
	}

	/**
	 * Decode the body in place and return the checksum over the encoded bytes.
	 */
	private static int computeChecksum(byte[] bytes) {
		// Each byte is XORed with the top byte of the running state, and then its stored, encoded
		// value is folded into that state. computeSlipChecksum does the same on the write side, so
		// both sides produce the same key stream and the same checksum.
		int checksum = checksumSeed;
		for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
			// Captured before the XOR so the state advances on the encoded byte, matching
			// computeSlipChecksum. The byte is sign-extended to an int; the write side
			// sign-extends the same way.
			final int bite = bytes[byteIndex];
			bytes[byteIndex] ^= (byte) ((checksum >> 24) & 0xff);
			checksum ^= bite;
			checksum ^= (checksum << 8);
			checksum ^= (checksum << 16);
			checksum ^= (checksum << 24);
		}
		return checksum;
	}

	/**
	 * Get the properties stored in the envelope of the license file.
	 * 
	 * @return Iterator with properties stored in the envelope.
	 */
    public Iterator getEnvelopeProperties() { return envelope.keySet().iterator(); }

    /**
     * Get a property value from the envelope of the license file.
     * 
     * @param key Property key.
     * @return Property value.
     */
    @Override
    public String getEnvelopeValue(String key) { return getEnvelopeEntry(key); }
    
    /**
     * Obtain an integer property from the envelope.
     * 
     * @param key Property key.
     * @return Int value of the property.
     */
    private int getIntValue(String key) {
        // The behavior for a missing or non-numeric entry depends on Transformer.parseInt.
        return Transformer.parseInt(getEnvelopeEntry(key));
    }

    /**
     * Get the first name of the license recipient.
     * 
     * @return Owner first name.
     * @see #getOwnerLastName
     */
    @Override
    public String getOwnerFirstName() { return getEnvelopeEntry("e.first"); }

    /**
     * Get the last name of the license recipient.
     * 
     * @return Owner last name.
     * @see #getOwnerFirstName
     */
    @Override
    public String getOwnerLastName() { return getEnvelopeEntry("e.last"); }

    /**
     * Get the name of the company that the product is licensed to.
     * 
     * @return Company name (may be null).
     */
    @Override
    public String getLicensedCompany() { return getEnvelopeEntry("licensed.company"); }

    /**
     * Get the license serial number.
     * 
     * @return License serial number.
     */
    @Override
    public String getSerialNumber() { return getEnvelopeEntry("licensed.serialno"); }

    /**
     * Get the session lock value from the envelope.
     * 
     * @return Session lock value.
     */
    @Override
    public long getSessionLock() { return getIntValue("nodelock.session"); }

    /**
     * Return true if the software is session locked.
     * 
     * @return true if the software is session locked; false otherwise.
     */
    public boolean isSessionLocked() {
    	final long sessionLock = getSessionLock();
    	// Both 0 and -1 mean "not locked"; any other value counts as a lock.
    	return sessionLock != 0 && sessionLock != -1;
    }

    /**
     * Get the node lock value from the envelope.
     * 
     * @return Node lock value.
     */
    public long getNodeLock() { return getIntValue("nodelock.node"); }
    
    /**
     * Return true if the software is node locked.
     * 
     * @return true if the software is node locked; false otherwise.
     */
    public boolean isNodeLocked() {
    	final long nodeLock = getNodeLock(); 
        // Same rule as isSessionLocked: 0 and -1 mean not locked.
        return nodeLock != 0 && nodeLock != -1;
    }
    
    /**
     * Returns true if the license allows import.
     * 
     * @return true if the license allows import.
     */
    public boolean isImportable() { return getIntValue("import.allowed") > 0; }

    /**
     * Returns true if the license allows export and every product in it is exportable.
     * 
     * @return true if the license and all of its products are exportable.
     */
    public boolean isExportable() {
        boolean canExport = getIntValue("export.allowed") > 0;
        if (canExport) {
            final Product[] exportedProducts = this.getProductLicenses();
            if (exportedProducts != null) {
                for (int i=0; i<exportedProducts.length; i++) {
                    // A single non-exportable product makes the whole license non-exportable.
                    canExport &= exportedProducts[i].isExportable();
                }
            }
        }
        return canExport;
    }
    
    /**
     * Returns true if the license can be imported silently.
     * 
     * @return true if the license can be imported silently; false
     *   otherwise. 
     */
    public boolean isSilentImport() { return getIntValue("import.silent") > 0; }

    /**
     * Get the human-readable package title (may be null if not supplied by the package).
     * 
     * @return packageTitle Package title.
     */
    @Override
    public String getPackageTitle() { return getEnvelopeEntry("e.pkg"); }

    /**
     * Get the list of licensed products.
     * 
     * @return Product list.
     */
    @Override
    public Product[] getProductLicenses() { 
        final Collection productCollection = productsByKey.values();
        // The array is ordered by PiKey, because it comes from the TreeMap's values.
        return (OrderedProductInfo [])
            productCollection.toArray(
                    new OrderedProductInfo[productCollection.size()]);
    }

    /**
     * Get the list of licensed products (internal implementations).
     * 
     * @return Product list.
     */
    public OrderedProductInfo[] getProductLicenseImpls() {
    	final Collection productCollection = productsByKey.values();
        return (OrderedProductInfo [])
            productCollection.toArray(
                    new OrderedProductInfo[productCollection.size()]);
    }

    /**
     * Create the product array keyed by product id only, used for the legacy stream.
     * 
     * @return Legacy product array.
     */
    private OrderedProductInfo[] getLegacyProducts() {
    	final Collection productCollection = productsById.values();
        // Holds at most one entry per product id, so products that differ only by SKU collapse to
        // one.
        return (OrderedProductInfo [])
        	productCollection.toArray(
        		new OrderedProductInfo[productCollection.size()]);
    }

    /**
     * Convert a product array into a stream.
     * 
     * @param products Product array.
     * @return Encoded array.
     * @exception IOException thrown for low-level I/O errors.
     */
    private InputStream encodeProducts(OrderedProductInfo[] products) 
    	throws IOException 
    {
    	final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    	writeProductBlock(buffer, products);
    	buffer.close();
    	return new ByteArrayInputStream(buffer.toByteArray());
    }

    @Override
    public String toString() { return toText(); }

    protected String toText() {
    	try {
    		// toStream always returns a ByteArrayInputStream, so this cast holds and available()
    		// gives the full length.
    		final ByteArrayInputStream bais = (ByteArrayInputStream) toStream(true);
    		final byte[] bytes = new byte[bais.available()];
    		bais.read(bytes);
    		final char[] chars = new char[bytes.length];
    		// Widens each byte to a char one to one, the reverse of the narrowing in the text
    		// constructor. Negative bytes become chars in the high range.
    		for (int i=0; i<chars.length; i++) chars[i] = (char) bytes[i];
    		// Any failure returns null, so toString can be null.
    		return TextCodec.encodeSlip(new String(chars));
    	}
    	catch (Exception e) {
    		// If string conversion fails, we just return null
    	}
    	return null;
    }

	public InputStream toStream(boolean addChecksum) throws IOException {
    	final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    	write(buffer, addChecksum);
    	buffer.close();
    	return new ByteArrayInputStream(buffer.toByteArray());
    }
    
	/**
	 * Encode the body in place and return the checksum over the encoded bytes.
	 */
	protected static int computeSlipChecksum(byte[] bytes) {
		int checksum = checksumSeed;
		for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
			// The XOR comes first and the encoded byte is then folded into the state, mirroring
			// computeChecksum on the read side.
			bytes[byteIndex] ^= (byte) ((checksum >> 24) & 0xff);
			checksum ^= bytes[byteIndex];
			checksum ^= (checksum << 8);
			checksum ^= (checksum << 16);
			checksum ^= (checksum << 24);
		}
		return checksum;
	}

	public void write(OutputStream out, boolean addChecksum) throws IOException {
		write(out, addChecksum, true);
	}
	
	public void write(OutputStream out, boolean addChecksum, boolean closeStream) throws IOException {
		final DataOutputStream dataOut = new DataOutputStream(out);
		final ByteArrayOutputStream bodyBaos = new ByteArrayOutputStream();
		writeBody(bodyBaos);
		bodyBaos.close();
		final byte[] bodyBytes = bodyBaos.toByteArray();
		// Without a checksum the output is plain text with only the length prefix, and readFrom
		// cannot read it back. Note that the checksum routine also encodes bodyBytes in place.
		if (addChecksum) {
			final int checksum = computeSlipChecksum(bodyBytes);
			dataOut.writeInt(checksum);
		}
		dataOut.writeInt(bodyBytes.length);
		dataOut.write(bodyBytes);
		if (closeStream) {
			dataOut.close();
		}
	}

    /**
     * The layout is the envelope map, then the product count, then each product's standard and
     * custom maps. This is the layout parseBody expects.
     */
    private void writeBody(OutputStream out) throws IOException {
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        final OrderedProductInfo products[] = getProductLicenseImpls();
        writeEnvelopeMap(writer, envelope);
        writer.write(Integer.toString(products.length));
        writer.write('\n');
        for (int i=0; i<products.length; i++) writeProductInfo(writer, products[i]);
        writer.close();
    }
    
    public void writeSlipToFile(File file) throws SlipException {
    	try {
    		final FileOutputStream fos = new FileOutputStream(file);
    		// Writes the bytes as they were read. A slip that was never read has null here, and
    		// that failure is reported as SlipException 7028.
    		fos.write(slipBytes);
    		fos.close();
    	} catch (Exception e) {
    		throw new SlipException(7028, file.getName());
    	}
    }
    
    private void writeProductBlock(OutputStream out, OrderedProductInfo[] products) 
    	throws IOException 
    {
    	final ByteArrayOutputStream bodyBaos = new ByteArrayOutputStream();
    	writeProductList(bodyBaos, products);
    	bodyBaos.close();
    	final DataOutputStream dataOut = new DataOutputStream(out);
    	final byte[] bodyBytes = bodyBaos.toByteArray();
    	// This block has a length prefix and no checksum, and the body is not encoded.
    	dataOut.writeInt(bodyBytes.length);
    	dataOut.write(bodyBytes);
    	dataOut.close();
    }
    
    private void writeProductList(OutputStream out, OrderedProductInfo[] products) throws IOException {
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writeEnvelopeMap(writer, envelope);
        writer.write(Integer.toString(products.length));
        writer.write('\n');
        for (int i=0; i<products.length; i++) writeProductInfo(writer, products[i]);
        writer.close();
    }
    
    /**
     * Write a map as its size followed by one key line and one value line per entry.
     * 
     * @param writer Slip stream.
     * @param envelope The map to write.
     * @exception IOException Thrown for low-level I/O concerns.
     */
    private void writeEnvelopeMap(BufferedWriter writer, TreeMap envelope) throws IOException {
    	writer.write(Integer.toString(envelope.size()));
		writer.write('\n');
		final Iterator keys = envelope.keySet().iterator();
		while (keys.hasNext()) {
			final String key = (String) keys.next();
			writer.write(key);
			writer.write('\n');
			// Values are written as-is, so envelope names decoded on read are written back
			// decoded. A value containing a newline would break the line pairing.
			writer.write((String) envelope.get(key));
			writer.write('\n');
		}
    }
    
    /**
     * Write a product entry.
     * 
     * @param writer Slip stream.
     * @param product Product instance.
     * @exception IOException Thrown for low-level I/O concerns.
     */
    private void writeProductInfo(BufferedWriter writer, OrderedProductInfo product) 
        throws IOException 
    {
        writeEnvelopeMap(writer, product.getStandardMap());
        writeEnvelopeMap(writer, product.getCustomMap());
    }

	@Override
	public TreeMap getEnvelope() {
		return envelope;
	}

	@Override
	public InputStream toStream() throws IOException {
		return encodeProducts(getProductLicenseImpls());
	}

	@Override
	public InputStream toLegacyStream() throws IOException {
		return encodeProducts(getLegacyProducts());
	}

	@Override
	public boolean isAddOn() {
		return getIntValue("export.allowed") > 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SignedSlip)) return false;
		// Only the random keys of the first products are compared, ignoring case. A slip with no
		// products throws here. hashCode is not overridden to match.
		return ((SignedSlip) o).getProductLicenses()[0].getRandomKey().equalsIgnoreCase(
				this.getProductLicenses()[0].getRandomKey());
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	@Override
	public String getFileName() {
		return fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

}
