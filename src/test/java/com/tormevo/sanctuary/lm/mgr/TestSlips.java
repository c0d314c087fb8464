package com.tormevo.sanctuary.lm.mgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TreeMap;

/**
 * Builds unsigned slips for the tests with SignedSlip's own writer. No vendor key signs them, so
 * the licence check refuses them; tests hand them to SlipManager.acceptSlip, behind the check.
 * <p>
 * main writes a sample slip and a text file that is no slip into a directory, as input for the
 * README's example.
 */
public class TestSlips {

    /**
     * A product: pairs of standard attributes ("productid", "productsku", "rndkey" ...), then "|",
     * then pairs of custom attributes.
     */
    @SuppressWarnings("unchecked")
    public static OrderedProductInfo product(String... attributes) {
        // Raw maps, as OrderedProductInfo takes them. Keys are sorted, and a repeated key keeps
        // the last value.
        final TreeMap standard = new TreeMap();
        final TreeMap custom = new TreeMap();
        TreeMap target = standard;
        for (int i = 0; i < attributes.length; i++) {
            if ("|".equals(attributes[i])) {
                target = custom;
                continue;
            }
            // Attributes come in pairs. A trailing key with no value throws
            // ArrayIndexOutOfBoundsException.
            target.put(attributes[i], attributes[++i]);
        }
        return new OrderedProductInfo(standard, custom);
    }

    /**
     * A slip of the products, with the serial of the first in its envelope.
     */
    @SuppressWarnings("unchecked")
    public static SignedSlip slip(OrderedProductInfo... products) {
        final SignedSlip slip = new SignedSlip();
        for (OrderedProductInfo p : products) {
            // Each product is filed by id and sku, and by id alone, and points back to this slip.
            p.setOwnerPackage(slip);
            slip.productsByKey.put(new com.tormevo.sanctuary.srs.v8.common.PiKey(p.getProductId(), p.getSkuId()), p);
            slip.productsById.put(p.getProductId(), p);
        }
        // The envelope serial comes from the first product only. There is none if that product has
        // no serial.
        if (products.length > 0 && products[0].getSerialNo() != null) {
            slip.envelope.put("licensed.serialno", products[0].getSerialNo());
        }
        slip.envelope.put("e.pkg", "Test package");
        return slip;
    }

    /**
     * Writes the slip as a binary .slip file and reads it back, as the store reads it.
     */
    public static SignedSlip write(SignedSlip slip, File file) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        // Read back, so the result carries the file name and path as a slip loaded from disk
        // would.
        slip.write(out, true);
        final java.io.FileInputStream in = new java.io.FileInputStream(file);
        try {
            final SignedSlip read = new SignedSlip(in);
            read.setFileName(file.getName());
            read.setFilePath(file.getPath());
            return read;
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws IOException {
        // The target directory is args[0] and is created if missing.
        final File dir = new File(args[0]);
        dir.mkdirs();
        write(slip(product("productid", "1201", "productsku", "1", "title", "Sample Studio", "product", "studio",
                           "version", "1.0", "termtype", "0", "serialno", "ABC2-DE34-FGHJ", "rndkey", "k1201")),
              new File(dir, "sample.slip"));
        final OutputStream notes = new FileOutputStream(new File(dir, "notes.txt"));
        notes.write("These are notes, not a license.\n".getBytes("UTF-8"));
        notes.close();
    }
}
