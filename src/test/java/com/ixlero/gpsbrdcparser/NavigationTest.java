/*
 * Checks Navigation parsing against a bundled sample file, both through the one-call parse and by
 * driving Header.read and then Brdc.read by hand on one shared reader. Header.read has to run
 * first, since record reading expects the reader to sit just past the END OF HEADER line. Further
 * tests cover a two-character line ending the data and a failing stream giving null instead of an
 * exception.
 */
package com.ixlero.gpsbrdcparser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.ixlero.gpsbrdcparser.Navigation.Brdc;
import com.ixlero.gpsbrdcparser.Navigation.Header;

/**
 * Reads src/test/resources/sample.18n: a hand-made header with one label the library does not
 * know, a full record, a junk line, a record whose last line holds only the transmission time, and
 * a record cut off after two lines.
 */
class NavigationTest {

	/**
	 * lines() drops line terminators, so the text is rejoined with "\n" after every line, the last
	 * included; this lets tests splice text around "END OF HEADER\n" whatever line endings the
	 * resource file has.
	 */
	private static final String SAMPLE = new BufferedReader(new InputStreamReader(
			NavigationTest.class.getResourceAsStream("/sample.18n"), StandardCharsets.UTF_8))
			.lines().collect(Collectors.joining("\n", "", "\n"));

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Each test builds its own reader, so reads in one test never move another test's position.
	 */
	private static BufferedReader reader(String text) {
		return new BufferedReader(new InputStreamReader(stream(text), StandardCharsets.UTF_8));
	}

	@Test
	void parseReturnsHeaderAndRecordsInFileOrder() throws Exception {
		Navigation nav = Navigation.parse(stream(SAMPLE));
		assertEquals("     2.10", nav.getVersion());
		assertEquals(18, nav.getHeader().getLeapSeconds());
		assertEquals(2, nav.getDataLength());
		Iterator<Brdc> records = nav.iterator();
		assertEquals(1, records.next().getSatellite_prn_number());
		assertEquals(12, records.next().getSatellite_prn_number());
		assertFalse(records.hasNext());
	}

	@Test
	void headerReadTakesLabelledValuesAndStopsAtEndOfHeader() throws Exception {
		BufferedReader reader = reader(SAMPLE);
		Header header = Header.read(reader);
		// The unknown PGM / RUN BY / DATE line follows the version and leaves it alone.
		assertEquals("     2.10", header.getVersion());
		assertArrayEquals(new double[] {0.12e-7, 0.22e-7, -0.596e-7, -0.1192e-6}, header.getIonAlpha());
		assertArrayEquals(new double[] {0.983e5, 0.1147e6, -0.6554e5, -0.5243e6}, header.getIonBeta());
		assertEquals(-0.186264514923e-8, header.getA0PolynomialTerm());
		assertEquals(-0.8881784197e-15, header.getA1PolynomialTerm());
		assertEquals(503808, header.getReferenceTime());
		assertEquals(2030, header.getWeekNumber());
		assertEquals(18, header.getLeapSeconds());
		// Proves Header.read stopped right after END OF HEADER: the next unread line is the first
		// record's epoch line.
		assertTrue(reader.readLine().startsWith(" 1 18 12 17"));
	}

	@Test
	void brdcReadTakesColumnsSkipsJunkAndDropsCutRecord() throws Exception {
		BufferedReader reader = reader(SAMPLE);
		Header.read(reader);

		Brdc first = Brdc.read(reader);
		assertEquals(1, first.getSatellite_prn_number());
		assertEquals(LocalDateTime.of(2018, 12, 17, 0, 0, 0), first.getEpoch());
		// Fields keep their raw fixed-width text, leading space and D exponent included, so they
		// are compared as strings.
		assertEquals(" 0.001111111111D-01", first.getSv_clock_bias());
		assertEquals(" 0.007111111111D-07", first.getMo());
		assertEquals(" 0.009111111111D-00", first.getEccentricity());
		assertEquals(" 0.014111111111D-05", first.getBig_omega());
		assertEquals(" 0.016111111111D-07", first.getIo());
		assertEquals(" 0.023111111111D-05", first.getL2_p_data_flag());
		assertEquals(" 0.026111111111D-08", first.getTgd());
		assertEquals(" 0.432000000000D+06", first.getTransmission_time());
		assertEquals(" 0.400000000000D+01", first.getInterval());

		// The junk line before it is skipped; its seconds are whole; its interval is missing.
		Brdc second = Brdc.read(reader);
		assertEquals(12, second.getSatellite_prn_number());
		assertEquals(LocalDateTime.of(2018, 12, 17, 2, 15, 30), second.getEpoch());
		assertEquals(" 0.439230000000D+06", second.getTransmission_time());
		// With no interval in the last line, the field holds a zero value instead of being null or
		// empty.
		assertEquals(" 0.000000000000D+00", second.getInterval());

		// The record cut off after two lines gives null instead of a partial record.
		assertNull(Brdc.read(reader));
	}

	@Test
	void lineOfTwoCharactersEndsTheData() throws Exception {
		// Putting a lone " 1" right after the header stops the data at once, yet the header is
		// still read in full.
		Navigation nav = Navigation.parse(stream(SAMPLE.replace("END OF HEADER\n", "END OF HEADER\n 1\n")));
		assertEquals(18, nav.getHeader().getLeapSeconds());
		assertEquals(0, nav.getDataLength());
	}

	@Test
	void parseReturnsNullWhenTheStreamFails() throws Exception {
		assertNull(Navigation.parse(new InputStream() {
			@Override
			public int read() throws IOException {
				// Every read fails, and parse is expected to return null rather than throw.
				throw new IOException("disk gone");
			}
		}));
	}

}
