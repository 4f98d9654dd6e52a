/*
 * Exercises the publisher requests on behalf of two accounts, whose tokens are obtained once for
 * the class. Every request goes through pub(), which also checks the answer against the UDDI v2
 * schema. Besides the answers, tests read the stored documents straight from the database folder
 * to check nesting, moves, replacement and the hidden mark. Each test creates its own businesses
 * with new keys, so the tests share only the accounts and the database.
 */
package com.sun.registry_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.registry_server.util.Schema;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.soap.MessageFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/** The publishing requests: keys, nesting, ownership, hidden tModels, publisher assertions. */
public class PublishTest extends RegistryTestCase {

    private static String ann, bob;

    @BeforeClass
    public static void tokens() throws Exception {
        ann = token("ann", "pw");
        bob = token("bob", "pw");
    }

    /** Posts a publisher request and checks the answer against the schema. */
    private static String pub(String op, String token, String body) throws Exception {
        String xml = post("<" + op + UDDI + "><authInfo>" + token + "</authInfo>" + body + "</" + op + ">");
        // The answer bytes are parsed into a SOAP message, with null MIME headers, so that Schema
        // can validate its content.
        new Schema("uddi_v2.xsd").validate(MessageFactory.newInstance().createMessage(null,
            new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        return xml;
    }

    /** The n-th value of attribute name in xml. */
    private static String attr(String xml, String name, int n) {
        // The leading space keeps the pattern from matching a longer attribute name that merely
        // ends in name.
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        // Calls find n+1 times; if there are fewer matches, group(1) throws IllegalStateException.
        for (int i = 0; i <= n; i++) m.find();
        return m.group(1);
    }

    /**
     * Businesses are stored under "uuid:" plus their key, while tModels are stored under their key
     * as it stands, since it already starts with "uuid:". A missing file gives "", so a deleted
     * entity can be compared with "".
     */
    private static String stored(String id) throws Exception {
        File f = new File(home, "db/uddi/" + id);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /**
     * Passing an empty key asks for a new one; services is the inner XML of the businessServices
     * element.
     */
    private static String business(String key, String name, String services) {
        return "<businessEntity businessKey=\"" + key + "\"><name>" + name + "</name><businessServices>"
            + services + "</businessServices></businessEntity>";
    }

    private static String service(String key, String business, String name, String bindings) {
        return "<businessService serviceKey=\"" + key + "\" businessKey=\"" + business + "\"><name>" + name
            + "</name><bindingTemplates>" + bindings + "</bindingTemplates></businessService>";
    }

    private static String binding(String key, String service, String url) {
        return "<bindingTemplate bindingKey=\"" + key + "\" serviceKey=\"" + service + "\"><accessPoint URLType=\"http\">"
            + url + "</accessPoint><tModelInstanceDetails/></bindingTemplate>";
    }

    private static String tModel(String key) {
        return "<tModel tModelKey=\"" + key + "\"><name>T</name></tModel>";
    }

    /**
     * The tModelKey and keyName are fixed; value alone tells assertions apart in answers and
     * reports.
     */
    private static String assertion(String from, String to, String value) {
        return "<publisherAssertion><fromKey>" + from + "</fromKey><toKey>" + to + "</toKey><keyedReference"
            + " tModelKey=\"uuid:807A2C6A-EE22-470D-ADC7-E0424A337C03\" keyName=\"r\" keyValue=\"" + value + "\"/></publisherAssertion>";
    }

    /** The assertionStatusItem of report whose keyValue is value. */
    private static String item(String report, String value) {
        // Each piece after a split starts inside one item, and the first piece that holds the
        // quoted value wins; gives "" when none does.
        for (String item : report.split("<assertionStatusItem")) if (item.contains("\"" + value + "\"")) return item;
        return "";
    }

    private static String newBusiness(String token, String name) throws Exception {
        // The first businessKey of the answer is the entity's own.
        return attr(pub("save_business", token, business("", name, "")), "businessKey", 0);
    }

    @Test
    public void savesGiveKeysNestAndReplace() throws Exception {
        // All the keys are empty. The second businessKey in the answer is the nested service's
        // parent key and the second serviceKey is the binding's, so the equality checks show that
        // the server fills child references with the parents' new keys.
        String b = pub("save_business", ann, business("", "Acme", service("", "", "S1", binding("", "", "http://a"))));
        String bk = attr(b, "businessKey", 0), sk = attr(b, "serviceKey", 0);
        assertTrue(b.contains("operator=\"RegistryServer\"") && b.contains("authorizedName=\"ann\""));
        assertEquals(bk, attr(b, "businessKey", 1));
        assertEquals(sk, attr(b, "serviceKey", 1));
        String s2 = attr(pub("save_service", ann, service("", bk, "S2", "")), "serviceKey", 0);
        String bind = pub("save_binding", ann, binding("", s2, "http://b"));
        String bindKey = attr(bind, "bindingKey", 0);
        // A binding saved by itself is stored inside its business's document.
        assertTrue(stored("uuid:" + bk).contains(bindKey));
        // Saving again under the same bindingKey replaces the URL.
        pub("save_binding", ann, binding(bindKey, s2, "http://c"));
        assertTrue(stored("uuid:" + bk).contains("http://c") && !stored("uuid:" + bk).contains("http://b"));
        String other = newBusiness(ann, "Other");
        // Saving S2 under an existing key with another business moves it; the saved service lists
        // no bindings, so the moved copy has none.
        pub("save_service", ann, service(s2, other, "S2", ""));
        assertFalse(stored("uuid:" + bk).contains(s2));
        assertTrue(stored("uuid:" + other).contains(s2) && !stored("uuid:" + other).contains(bindKey));
        // Saving an existing business key with no services replaces the whole entity, so S1
        // disappears.
        pub("save_business", ann, business(bk, "Acme2", ""));
        assertTrue(stored("uuid:" + bk).contains("Acme2") && !stored("uuid:" + bk).contains(sk));
        String info = pub("get_registeredInfo", ann, "");
        assertTrue(info.contains("Acme2") && info.contains(s2));
    }

    @Test
    public void deletesRemoveWhatTheyNestAndHideTModels() throws Exception {
        String b = pub("save_business", ann, business("", "Del", service("", "", "S", binding("", "", "http://d"))));
        String bk = attr(b, "businessKey", 0), sk = attr(b, "serviceKey", 0);
        // Nested items are deleted from the inside out; each delete answers with errno 0 and
        // removes that part from the stored business.
        assertEquals("0", errno(pub("delete_binding", ann, "<bindingKey>" + attr(b, "bindingKey", 0) + "</bindingKey>")));
        assertFalse(stored("uuid:" + bk).contains("http://d"));
        assertEquals("0", errno(pub("delete_service", ann, "<serviceKey>" + sk + "</serviceKey>")));
        assertFalse(stored("uuid:" + bk).contains(sk));
        assertEquals("0", errno(pub("delete_business", ann, "<businessKey>" + bk + "</businessKey>")));
        // delete_business removes the stored file itself.
        assertEquals("", stored("uuid:" + bk));
        String tk = attr(pub("save_tModel", ann, tModel("")), "tModelKey", 0);
        assertTrue(tk.startsWith("uuid:") && pub("get_registeredInfo", ann, "").contains(tk));
        assertEquals("0", errno(pub("delete_tModel", ann, "<tModelKey>" + tk + "</tModelKey>")));
        // delete_tModel keeps the document but marks it hidden, and the tModel drops out of
        // registeredInfo.
        assertTrue(stored(tk).contains("hidden"));
        assertFalse(pub("get_registeredInfo", ann, "").contains(tk));
        // Saving a hidden tModel again under its key brings it back, unmarked and listed.
        assertFalse(pub("save_tModel", ann, tModel(tk)).contains("hidden"));
        assertTrue(pub("get_registeredInfo", ann, "").contains(tk));
    }

    @Test
    public void refusedKeysChangeNothing() throws Exception {
        String b = pub("save_business", ann, business("", "Mine", service("", "", "S", "")));
        String bk = attr(b, "businessKey", 0), sk = attr(b, "serviceKey", 0), before = stored("uuid:" + bk);
        String tk = attr(pub("save_tModel", ann, tModel("")), "tModelKey", 0);
        // Each refused request here mixes a valid item with an invalid one. Bob's new "Sneaky"
        // business is not kept because the same request also names ann's key.
        assertEquals("10140", errno(pub("save_business", bob, business("", "Sneaky", "") + business(bk, "Taken", ""))));
        assertFalse(pub("get_registeredInfo", bob, "").contains("Sneaky"));
        // An unknown business key in the second service gives 10210.
        assertEquals("10210", errno(pub("save_service", ann, service("", bk, "New", "") + service("", "NOPE", "X", ""))));
        assertEquals("10140", errno(pub("save_binding", bob, binding("", sk, "http://x"))));
        assertEquals("10210", errno(pub("delete_service", ann, "<serviceKey>" + sk + "</serviceKey><serviceKey>NOPE</serviceKey>")));
        assertEquals("10140", errno(pub("delete_business", bob, "<businessKey>" + bk + "</businessKey>")));
        // After every refused request, including the delete_service whose first key was valid, the
        // stored business is unchanged.
        assertEquals(before, stored("uuid:" + bk));
        assertEquals("10140", errno(pub("save_tModel", bob, tModel(tk))));
        // One unknown key leaves the valid tModel not hidden.
        assertEquals("10210", errno(pub("delete_tModel", ann, "<tModelKey>" + tk + "</tModelKey><tModelKey>uuid:NOPE</tModelKey>")));
        assertFalse(stored(tk).contains("hidden"));
    }

    @Test
    public void assertionsAreAddedSetAndDeleted() throws Exception {
        String a1 = newBusiness(ann, "A1"), a2 = newBusiness(ann, "A2"), b1 = newBusiness(bob, "B1");
        // Ann owns only the fromKey of the first assertion and gets 0; owning neither key gives
        // 10140.
        assertEquals("0", errno(pub("add_publisherAssertions", ann, assertion(a1, b1, "x"))));
        assertEquals("10140", errno(pub("add_publisherAssertions", ann, assertion(b1, b1, "y"))));
        // The second assertion's unknown key gives 10210, and the test expects the valid first
        // assertion, "y", to be dropped too.
        assertEquals("10210", errno(pub("add_publisherAssertions", ann, assertion(a1, a2, "y") + assertion(a1, "NOPE", "y"))));
        String got = pub("get_publisherAssertions", ann, "");
        assertTrue(got.contains("authorizedName=\"ann\"") && got.contains("\"x\"") && !got.contains("\"y\""));
        // set_publisherAssertions replaces ann's whole set, so its answer holds z and not x.
        String set = pub("set_publisherAssertions", ann, assertion(a1, a2, "z"));
        assertTrue(set.contains("\"z\"") && !set.contains("\"x\""));
        // Deleting x, which the set already removed, gives 30000.
        assertEquals("30000", errno(pub("delete_publisherAssertions", ann, assertion(a1, b1, "x"))));
        assertEquals("0", errno(pub("delete_publisherAssertions", ann, assertion(a1, a2, "z"))));
        // The text "publisherAssertion>" matches the element's own tags but not the plural
        // publisherAssertions wrapper.
        assertFalse(pub("get_publisherAssertions", ann, "").contains("publisherAssertion>"));
    }

    @Test
    public void statusReportShowsWhichSideHasAsserted() throws Exception {
        String a = newBusiness(ann, "SA"), b = newBusiness(bob, "SB");
        // "both" is asserted by each side; "ann" and "bob" are asserted by one side only.
        pub("add_publisherAssertions", ann, assertion(a, b, "both") + assertion(a, b, "ann"));
        pub("add_publisherAssertions", bob, assertion(a, b, "both") + assertion(a, b, "bob"));
        String report = pub("get_assertionStatusReport", ann, "");
        // The status is complete when both sides have asserted, toKey_incomplete when only the
        // fromKey's owner has, and fromKey_incomplete when only the toKey's owner has.
        assertTrue(item(report, "both").contains("status:complete"));
        assertTrue(item(report, "ann").contains("status:toKey_incomplete"));
        assertTrue(item(report, "bob").contains("status:fromKey_incomplete\"><fromKey>"));
        // keysOwned lists the keys of the assertion that the asking publisher owns; ann owns only
        // fromKey a.
        assertTrue(item(report, "bob").contains("<keysOwned><fromKey>" + a + "</fromKey></keysOwned>"));
        // Filtered to complete, bob sees only "both", with his toKey b as the key he owns.
        String complete = pub("get_assertionStatusReport", bob, "<completionStatus>status:complete</completionStatus>");
        assertTrue(complete.contains("<keysOwned><toKey>" + b) && !complete.contains("incomplete"));
        // An unknown completionStatus value gives 30100.
        assertEquals("30100", errno(pub("get_assertionStatusReport", ann, "<completionStatus>done</completionStatus>")));
    }
}
