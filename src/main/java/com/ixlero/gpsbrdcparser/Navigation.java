/*
 * Parses a GPS broadcast navigation file in the RINEX text layout into a header plus a list of
 * per-satellite ephemeris records. Navigation.parse wraps the stream in one BufferedReader and
 * hands it first to Header.read and then repeatedly to Brdc.read, so each reader resumes exactly
 * where the previous one stopped. Header values are converted to numbers, while Brdc keeps every
 * orbit and clock term as its raw fixed-width text. Parsing stops at the first read that yields no
 * record, and an I/O failure makes parse return null instead of a partial result.
 */
package com.ixlero.gpsbrdcparser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Navigation {

	/**
	 * Holds the navigation header values. It is filled line by line until the END OF HEADER label,
	 * and each line is chosen by the 20-character label in its last columns.
	 */
	public static class Header {

		/**
		 * Each label is exactly 20 characters with trailing spaces, so it can be compared with
		 * equals against what category returns.
		 */
		private static final String RINEX_VERSION = "RINEX VERSION / TYPE";
		private static final String ION_ALPHA = "ION ALPHA           ";
		private static final String ION_BETA = "ION BETA            ";
		private static final String DELTA_UTC = "DELTA-UTC: A0,A1,T,W";
		private static final String LEAP_SECONDS = "LEAP SECONDS        ";
		private static final String END_OF_HEADER = "END OF HEADER       ";

		private String version;
		private double[] ion_alpha;
		private double[] ion_beta;
		private double a0_polynomial_term;
		private double a1_polynomial_term;
		private int reference_time;
		private int week_number;
		private int leap_seconds;

		/**
		 * Both arrays start as four zeros, so a file without ION ALPHA or ION BETA lines leaves
		 * them at 0.0.
		 */
		public Header() {
			ion_alpha = new double[4];
			ion_beta = new double[4];
		}

		public Header(String version, double ion_alpha0, double ion_alpha1, double ion_alpha2, double ion_alpha3,
				double ion_beta0, double ion_beta1, double ion_beta2, double ion_beta3,
				double a0_polynomial_term,
				double a1_polynomial_term, int reference_time, int week_number, int leap_seconds) {
			this.version = version;
			ion_alpha = new double[4];
			ion_alpha[0] = ion_alpha0;
			ion_alpha[1] = ion_alpha1;
			ion_alpha[2] = ion_alpha2;
			ion_alpha[3] = ion_alpha3;

			ion_beta = new double[4];
			ion_beta[0] = ion_beta0;
			ion_beta[1] = ion_beta1;
			ion_beta[2] = ion_beta2;
			ion_beta[3] = ion_beta3;
			this.a0_polynomial_term = a0_polynomial_term;
			this.a1_polynomial_term = a1_polynomial_term;
			this.reference_time = reference_time;
			this.week_number = week_number;
			this.leap_seconds = leap_seconds;
		}

		/**
		 * Consumes lines up to and including END OF HEADER, which leaves the reader on the first
		 * data record. If that label never appears, every line is consumed and no records follow.
		 * Unrecognised labels are skipped, and a field whose line is absent keeps its default.
		 */
		public static Header read(BufferedReader reader) throws IOException {
			Header header = new Header();
			String line = null;
			while (( line = reader.readLine() ) != null ) {

				// Each line is expected to be at least 60 characters long and at most 80, because
				// category copies columns 61 onward into a 20-slot array.
				if (category(line).equals(RINEX_VERSION))
					header.version = line.substring(0, 9);

				else if ( category(line).equals(ION_ALPHA) ) {
					// Splitting on a single space yields empty tokens wherever spaces repeat;
					// those are skipped, and j stops after four values. For example, a token
					// "0.1118D-07" becomes "0.1118e-07" before parsing, because the file writes
					// exponents with D.
					String[] tokens = line.substring(0, 60).split(" ");
					for ( int i = 0, j = 0; i < tokens.length && j < header.ion_alpha.length; i++ )
						if ( tokens[i].length() != 0 )
							header.ion_alpha[j++] = Double.parseDouble(tokens[i].replace("D", "e"));
				}

				else if ( category(line).equals(ION_BETA) ) {
					String[] tokens = line.substring(0, 60).split(" ");
					for ( int i = 0, j = 0; i < tokens.length && j < header.ion_beta.length; i++ )
						if ( tokens[i].length() != 0 )
							header.ion_beta[j++] = Double.parseDouble(tokens[i].replace("D", "e"));
				}

				else if ( category(line).equals(DELTA_UTC) ) {
					// These are fixed column slices rather than tokens, since adjacent values can
					// touch with no space between them. The term A0 uses columns 3-22, A1 uses
					// 23-41, the reference time uses 42-50 and the week uses 51-60.
					header.a0_polynomial_term = Double.parseDouble(line.substring(2, 22).replace('D', 'e'));
					header.a1_polynomial_term = Double.parseDouble(line.substring(22, 41).replace('D', 'e'));
					// The value is parsed as a double and then truncated, so text such as "405504"
					// or "405504.0" both give 405504.
					header.reference_time = (int) Double.parseDouble(line.substring(41, 50));
					header.week_number = (int) Double.parseDouble(line.substring(50, 60));
				}

				else if ( category(line).equals(LEAP_SECONDS) ) {
					// Only columns 1-7 are read; the rest of the line before the label is ignored.
					header.leap_seconds = (int) Double.parseDouble(line.substring(0, 7));
				}
				else if ( category(line).equals(END_OF_HEADER) )
					break;
			}
			return header;
		}

		public String getVersion() {
			return version;
		}

		/**
		 * Returns the internal array itself, so changes made by a caller alter this header.
		 */
		public double[] getIonAlpha() {
			return ion_alpha;
		}

		public double[] getIonBeta() {
			return ion_beta;
		}

		public double getA0PolynomialTerm() {
			return a0_polynomial_term;
		}

		public double getA1PolynomialTerm() {
			return a1_polynomial_term;
		}

		public int getReferenceTime() {
			return reference_time;
		}

		public int getWeekNumber() {
			return week_number;
		}

		public int getLeapSeconds() {
			return leap_seconds;
		}

		@Override
		public String toString() {
			return new StringBuilder()
									.append("Header [version=").append(version)
									.append(", ion_alpha=").append(Arrays.toString(ion_alpha))
									.append(", ion_beta=").append(Arrays.toString(ion_beta))
									.append(", a0_polynomial_term=").append(a0_polynomial_term)
									.append(", a1_polynomial_term=").append(a1_polynomial_term)
									.append(", reference_time=").append(reference_time)
									.append(", week_number=").append(week_number)
									.append(", leap_seconds=").append(leap_seconds)
									.append("]")
									.toString();
		}

		// The header label occupies columns 61-80, padded with spaces
		private static String category(String header_line) {
			// For example, a 70-character line fills label[0..9] from columns 61-70 and leaves
			// label[10..19] as the padding spaces set just before.
			char[] label = new char[20];
			Arrays.fill(label, ' ');
			header_line.getChars(60, header_line.length(), label, 0);
			return new String(label);
		}

	}

	/**
	 * One ephemeris record, made of a first line with the satellite number, epoch and three clock
	 * terms, followed by six lines of four 19-character fields and a final line. Apart from the
	 * number and the epoch, every value is kept as its exact column text, including leading spaces
	 * and the D exponent.
	 */
	public static class Brdc {

		private int satellite_prn_number;
		private LocalDateTime epoch;
		private String sv_clock_bias;
		private String sv_clock_drift;
		private String sv_clock_drift_rate;

		private String iode;
		private String crs;
		private String delta_n;
		private String mo;

		private String cuc;
		private String eccentricity;
		private String cus;
		private String sqrt_a;

		private String toe;
		private String cic;
		private String big_omega;
		private String cis;

		private String io;
		private String crc;
		private String little_omega;
		private String omega_dot;

		private String idot;
		private String l2_code_channel;
		private String gps_week;
		private String l2_p_data_flag;

		private String sv_accuraccy;
		private String sv_health;
		private String tgd;
		private String iodc;

		private String transmission_time;
		private String interval;

		public Brdc() {}

		public Brdc(int satellite_prn_number, LocalDateTime epoch, String sv_clock_bias, String sv_clock_drift,
				String sv_clock_drift_rate, String iode, String crs, String delta_n, String mo, String cuc,
				String eccentricity, String cus, String sqrt_a, String toe, String cic, String big_omega,
				String cis, String io, String crc, String little_omega, String omega_dot, String idot,
				String l2_code_channel, String gps_week, String l2_p_data_flag, String sv_accuraccy, String sv_health,
				String tgd, String iodc, String transmission_time, String interval) {
			this.satellite_prn_number = satellite_prn_number;
			this.epoch = epoch;
			this.sv_clock_bias = sv_clock_bias;
			this.sv_clock_drift = sv_clock_drift;
			this.sv_clock_drift_rate = sv_clock_drift_rate;
			this.iode = iode;
			this.crs = crs;
			this.delta_n = delta_n;
			this.mo = mo;
			this.cuc = cuc;
			this.eccentricity = eccentricity;
			this.cus = cus;
			this.sqrt_a = sqrt_a;
			this.toe = toe;
			this.cic = cic;
			this.big_omega = big_omega;
			this.cis = cis;
			this.io = io;
			this.crc = crc;
			this.little_omega = little_omega;
			this.omega_dot = omega_dot;
			this.idot = idot;
			this.l2_code_channel = l2_code_channel;
			this.gps_week = gps_week;
			this.l2_p_data_flag = l2_p_data_flag;
			this.sv_accuraccy = sv_accuraccy;
			this.sv_health = sv_health;
			this.tgd = tgd;
			this.iodc = iodc;
			this.transmission_time = transmission_time;
			this.interval = interval;
		}

		/**
		 * Reads one record and returns it, or returns null at end of input, at a line of two
		 * characters or fewer, or when input ends partway through a record. Parse treats any null
		 * as the end of the data.
		 */
		public static Brdc read(BufferedReader reader) throws IOException {
			String line = null;
			Brdc brdc = new Brdc();

			while (( line = reader.readLine() ) != null && line.length() > 2) {

				try {
					// Double.parseDouble trims spaces, so " 5" gives 5. A line whose first two
					// columns are not numeric is skipped, and the loop reads the next line as a
					// possible record start.
					brdc.satellite_prn_number = (int) Double.parseDouble(line.substring(0, 2));
				} catch (NumberFormatException e) { continue; }

				// The year has two digits at columns 4-5, so "07" becomes 2007. The remaining
				// pairs are month, day, hour, minute and second, and truncating the seconds field
				// drops any fraction.
				brdc.epoch = LocalDateTime.of( (int)Double.parseDouble(line.substring(3, 5)) + 2000,
							  (int)Double.parseDouble(line.substring(6, 8)),
							  (int)Double.parseDouble(line.substring(9, 11)),
							  (int)Double.parseDouble(line.substring(12, 14)),
							  (int)Double.parseDouble(line.substring(15, 17)),
							  (int)Double.parseDouble(line.substring(18, 20)) );

				// The first line has three 19-wide fields at columns 23-79. Each following line
				// starts with a 3-column indent and holds four fields at 3, 22, 41 and 60.
				brdc.sv_clock_bias = line.substring(22, 41);
				brdc.sv_clock_drift = line.substring(41, 60);
				brdc.sv_clock_drift_rate = line.substring(60, 79);

				// Reaching end of input mid-record discards the fields read so far rather than
				// returning a half-filled record.
				if ( (line = reader.readLine()) == null ) return null;

				brdc.iode = line.substring(3, 22);
				brdc.crs = line.substring(22, 41);
				brdc.delta_n = line.substring(41, 60);
				brdc.mo = line.substring(60, 79);

				if ( (line = reader.readLine()) == null ) return null;

				brdc.cuc = line.substring(3, 22);
				brdc.eccentricity = line.substring(22, 41);
				brdc.cus = line.substring(41, 60);
				brdc.sqrt_a = line.substring(60, 79);

				if ( (line = reader.readLine()) == null ) return null;

				brdc.toe = line.substring(3, 22);
				brdc.cic = line.substring(22, 41);
				brdc.big_omega = line.substring(41, 60);
				brdc.cis = line.substring(60, 79);

				if ( (line = reader.readLine()) == null ) return null;

				brdc.io = line.substring(3, 22);
				brdc.crc = line.substring(22, 41);
				brdc.little_omega = line.substring(41, 60);
				brdc.omega_dot = line.substring(60, 79);

				if ( (line = reader.readLine()) == null ) return null;

				brdc.idot = line.substring(3, 22);
				brdc.l2_code_channel = line.substring(22, 41);
				brdc.gps_week = line.substring(41, 60);
				brdc.l2_p_data_flag = line.substring(60, 79);

				if ( (line = reader.readLine()) == null ) return null;

				brdc.sv_accuraccy = line.substring(3, 22);
				brdc.sv_health = line.substring(22, 41);
				brdc.tgd = line.substring(41, 60);
				brdc.iodc = line.substring(60, 79);

				if ( (line = reader.readLine()) == null ) return null;

				brdc.transmission_time = line.substring(3, 22);

				// The last line may hold only the transmission time. In that case the interval is
				// set to zero written in the same D notation, so callers can convert every field
				// the same way.
				if ( line.length() > 22 )
					brdc.interval = line.substring(22, 41);
				else
					brdc.interval = " 0.000000000000D+00";

				return brdc;
			}
			return null;
		}

		public int getSatellite_prn_number() {
			return satellite_prn_number;
		}

		public LocalDateTime getEpoch() {
			return epoch;
		}

		public String getSv_clock_bias() {
			return sv_clock_bias;
		}

		public String getSv_clock_drift() {
			return sv_clock_drift;
		}

		public String getSv_clock_drift_rate() {
			return sv_clock_drift_rate;
		}

		public String getIode() {
			return iode;
		}

		public String getCrs() {
			return crs;
		}

		public String getDelta_n() {
			return delta_n;
		}

		public String getMo() {
			return mo;
		}

		public String getCuc() {
			return cuc;
		}

		public String getEccentricity() {
			return eccentricity;
		}

		public String getCus() {
			return cus;
		}

		public String getSqrt_a() {
			return sqrt_a;
		}

		public String getToe() {
			return toe;
		}

		public String getCic() {
			return cic;
		}

		public String getBig_omega() {
			return big_omega;
		}

		public String getCis() {
			return cis;
		}

		public String getIo() {
			return io;
		}

		public String getCrc() {
			return crc;
		}

		public String getLittle_omega() {
			return little_omega;
		}

		public String getOmega_dot() {
			return omega_dot;
		}

		public String getIdot() {
			return idot;
		}

		public String getL2_code_channel() {
			return l2_code_channel;
		}

		public String getGps_week() {
			return gps_week;
		}

		public String getL2_p_data_flag() {
			return l2_p_data_flag;
		}

		public String getSv_accuraccy() {
			return sv_accuraccy;
		}

		public String getSv_health() {
			return sv_health;
		}

		public String getTgd() {
			return tgd;
		}

		public String getIodc() {
			return iodc;
		}

		public String getTransmission_time() {
			return transmission_time;
		}

		public String getInterval() {
			return interval;
		}

		@Override
		public String toString() {
			return new StringBuilder()
									.append("Brdc [satellite_prn_number=").append(satellite_prn_number)
									.append(", epoch=").append(epoch).append(", sv_clock_bias=")
									.append(sv_clock_bias).append(", sv_clock_drift=").append(sv_clock_drift)
									.append(", sv_clock_drift_rate=").append(sv_clock_drift_rate)
									.append(", iode=").append(iode).append(", crs=").append(crs).append(", delta_n=")
									.append(delta_n).append(", mo=").append(mo).append(", cuc=").append(cuc)
									.append(", eccentricity=").append(eccentricity).append(", cus=").append(cus)
									.append(", sqrt_a=").append(sqrt_a).append(", toe=").append(toe).append(", cic=")
									.append(cic).append(", big_omega=").append(big_omega).append(", cis=").append(cis)
									.append(", io=").append(io).append(", crc=").append(crc)
									.append(", little_omega=").append(little_omega)
									.append(", omega_dot=").append(omega_dot).append(", idot=").append(idot)
									.append(", l2_code_channel=").append(l2_code_channel).append(", gps_week=")
									.append(gps_week).append(", l2_p_data_flag=").append(l2_p_data_flag)
									.append(", sv_accuraccy=").append(sv_accuraccy).append(", sv_health=")
									.append(sv_health).append(", tgd=").append(tgd).append(", iodc=").append(iodc)
									.append(", transmission_time=").append(transmission_time).append(", interval=")
									.append(interval).append("]")
									.toString();
		}

	}

	/**
	 * The header and records of one parsed file; data keeps records in file order and is assigned
	 * only by parse.
	 */
	private Header header;
	private List<Brdc> data;

	Navigation() {}

	/**
	 * Decodes the stream as UTF-8. The reader wraps the caller's stream and is not closed here, so
	 * closing the stream stays with the caller. Any IOException from either stage yields null, so
	 * callers must check for it.
	 */
	public static Navigation parse(InputStream stream) throws FileNotFoundException, UnsupportedEncodingException {
		Navigation nav = new Navigation();
		Brdc brdc = null;

		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		try {
			// The header must be read first, because Brdc.read expects the reader to sit after END
			// OF HEADER.
			nav.header = Header.read(reader);
			nav.data = new LinkedList<Brdc>();
			// The loop ends at the first null, so records after a blank line or a truncated record
			// are not read.
			while ( ( brdc = Brdc.read(reader) ) != null ) {
				nav.data.add(brdc);
			}
			return nav;
		} catch (IOException e) {
			return null;
		}

	}

	public Header getHeader() {
		return header;
	}

	/**
	 * Delegates to the header, so it returns null when the file had no RINEX VERSION / TYPE line.
	 */
	public String getVersion() {
		return header.getVersion();
	}

	public int getDataLength() {
		return data.size();
	}

	/**
	 * Yields records in file order. It is the list's own iterator, so calling remove() changes
	 * this object's data.
	 */
	public Iterator<Brdc> iterator() {
		return data.iterator();
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Navigation [header=").append(header)
								  .append(", data=").append(data).append("]").toString();
	}

}
