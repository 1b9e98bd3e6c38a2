import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import com.ixlero.gpsbrdcparser.Navigation;

/**
 * Prints a RINEX 2 navigation file's version, record count, header and one line per record.
 * Run after the build: java -cp target/classes example/PrintNavigation.java FILE
 */
public class PrintNavigation {

	public static void main(String[] args) throws Exception {
		try (InputStream in = new FileInputStream(args[0])) {
			Navigation nav = Navigation.parse(in);
			if (nav == null) {
				System.err.println("could not read " + args[0]);
				System.exit(1);
			}
			System.out.println("version: " + nav.getVersion().trim());
			System.out.println("records: " + nav.getDataLength());
			System.out.println(nav.getHeader());
			for (Iterator<Navigation.Brdc> it = nav.iterator(); it.hasNext();) {
				Navigation.Brdc brdc = it.next();
				System.out.println("PRN " + brdc.getSatellite_prn_number() + " at " + brdc.getEpoch()
						+ ": clock bias " + brdc.getSv_clock_bias().trim()
						+ ", sqrt(A) " + brdc.getSqrt_a().trim()
						+ ", toe " + brdc.getToe().trim()
						+ ", interval " + brdc.getInterval().trim());
			}
		}
	}

}
