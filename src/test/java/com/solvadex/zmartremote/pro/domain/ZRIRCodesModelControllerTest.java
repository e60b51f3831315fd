/*
 * Checks which test commands the IR code model controller offers for a brand and device type, and
 * which code link each candidate code set gives for each command. setUp resets the app and takes
 * the controller's shared instance. tests() turns the returned map into one string: CommandNames
 * gives the commands in order, and CommandSet maps each command to a list of pairs with CodeSetID
 * and CodeLinkID. With each command's candidates sorted by set id, one assertEquals covers a whole
 * device type.
 */
package com.solvadex.zmartremote.pro.domain;

import com.solvadex.zmartremote.pro.ZRTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * The test commands chosen per device type, and the database code each candidate set gives for them.
 */
@RunWith(RobolectricTestRunner.class)
public class ZRIRCodesModelControllerTest {
	private ZRIRCodesModelController codes;

	@Before
	public void setUp() {
		ZRTestSupport.resetApp();
		// The shared instance is fetched after the reset, once for each test.
		codes = ZRIRCodesModelController.sharedInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void testCommandsPerTypeLinkToEachSetsMatchingFunction() {
		// A database link is the function name, "###" and the set id. The label tested can differ
		// from it: Philips TV's VOL+ links to VOLUME UP###S0004 for set S0004.
		assertEquals("{MUTE={S0004=MUTE###S0004, S0005=MUTE###S0005}, VOL+={S0004=VOLUME UP###S0004, S0005=VOLUME UP###S0005}, "
				+ "VOL-={S0004=VOLUME DOWN###S0004, S0005=VOLUME DOWN###S0005}, CH+={S0004=CHANNEL UP###S0004, S0005=CHANNEL UP###S0005}, "
				+ "CH-={S0004=CHANNEL DOWN###S0004, S0005=CHANNEL DOWN###S0005}}", tests("Philips", "TV"));
		assertEquals("{PLAY={S0008=PLAY###S0008}, PAUSE={S0008=PAUSE###S0008}, >>={S0008=FORWARD###S0008}, <<={S0008=REVERSE###S0008}}",
				tests("Sony", "Blu Ray"));
		assertEquals("{VOL+={S0010=VOLUME UP###S0010}, VOL-={S0010=VOLUME DOWN###S0010}, MUTE={S0010=MUTE###S0010}, "
				+ "CH+={S0010=CHANNEL UP###S0010}, CH-={S0010=CHANNEL DOWN###S0010}}", tests("Sony", "AV System"));
		// Switch sets link a command to a single letter, not to a name###set string.
		assertEquals("{On/Off={Z001D=D, Z001E=E, Z001F=F, Z001G=G, Z001H=H, Z001I=I, Z001J=J, Z001K=K, Z001L=L}}",
				tests("Zmart Switch", "Zmart Switch"));
		// Commands are still listed for Others, but each has an empty candidate list.
		assertEquals("{MUTE={}, VOL+={}, VOL-={}, PROG+={}}", tests("Others", "Others"));
		assertEquals(Arrays.asList(), codes.getTestCommandSetForBrandAndRemoteType(new ZRRemoteBrand("Others"), new ZRRemoteType("Others")).get("AvailableModels"));
	}

	/** Each command name, in the order tested, with its candidates: set id to the code link sent for it. */
	@SuppressWarnings("unchecked")
	private String tests(String brand, String type) {
		Map<Object, Object> set = codes.getTestCommandSetForBrandAndRemoteType(new ZRRemoteBrand(brand), new ZRRemoteType(type));
		StringBuilder shown = new StringBuilder();
		for (String command : (List<String>) set.get("CommandNames")) {
			// A TreeMap orders the candidates by set id, so the string does not depend on the
			// order the controller lists them.
			Map<String, String> candidates = new TreeMap<>();
			for (Map<String, String> pair : (List<Map<String, String>>) ((Map<Object, Object>) set.get("CommandSet")).get(command))
				candidates.put(pair.get("CodeSetID"), pair.get("CodeLinkID"));
			// The first command opens the brace and later ones are joined with ", ". The TreeMap
			// prints as {id=link, ...}.
			shown.append(shown.length() == 0 ? "{" : ", ").append(command).append('=').append(candidates);
		}
		// With no command names the result is just "}".
		return shown.append('}').toString();
	}
}
