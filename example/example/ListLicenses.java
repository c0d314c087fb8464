/*
 * Takes a license directory and up to three more directories from the command line, loads the
 * licenses found there and prints them to standard output. The manager is set up with init, then
 * filled by load, and only then queried. It prints three sections in turn: base products with
 * their ids and days left, serial numbers marked when registered, and the warnings the load
 * produced.
 */
package example;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SanctWarning;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.lm.mgr.GuardedSlipManager;

import java.io.File;

/**
 * Example caller: loads the licenses of a directory and prints the products, serials and warnings.
 *
 * usage: ListLicenses <licenseDir> [defaultDir [infoDir [importDir]]]
 */
public class ListLicenses {

    public static void main(String[] args) throws SanctException {
        // No arguments or more than four prints the usage line and ends with exit status 1.
        if (args.length < 1 || args.length > 4) {
            System.out.println("usage: ListLicenses <licenseDir> [defaultDir [infoDir [importDir]]]");
            System.exit(1);
        }
        final File root = new File(args[0]);
        // The default and import directories fall back to the license directory, while a missing
        // info directory is passed as null for the manager to resolve.
        final File defaultDir = (args.length > 1) ? new File(args[1]) : root;
        final File infoDir = (args.length > 2) ? new File(args[2]) : null;
        final File importDir = (args.length > 3) ? new File(args[3]) : root;

        final SanctLicenseManager manager = new GuardedSlipManager();
        // LOCK_USER ties the loaded licenses to the user running the program.
        manager.init(root, defaultDir, infoDir, importDir, SanctLicenseManager.LOCK_USER);
        manager.load();

        final Product[] products = manager.getProductInfoSet();
        System.out.println("products: " + products.length);
        for (Product p : products) {
            System.out.println("  " + p.getTitle() + " (" + p.getProductId() + "/" + p.getSkuId() + "), serial "
                               + p.getSerialNo() + ", days left " + p.getDaysLeft());
        }
        final SerialNumber[] serials = manager.getSerialSet();
        System.out.println("serials: " + serials.length);
        for (SerialNumber s : serials) {
            // Registration is looked up in the manager, not read from the serial itself.
            System.out.println("  " + s.getSerial() + (manager.isRegistered(s) ? " (registered)" : ""));
        }
        System.out.println("warnings: " + manager.getWarnings().size());
        // getWarnings returns a raw List, so each element is cast to SanctWarning.
        for (Object w : manager.getWarnings()) {
            final SanctWarning warning = (SanctWarning) w;
            System.out.println("  level " + warning.getWarningLevel() + ": " + warning.getMessage());
        }
    }
}
