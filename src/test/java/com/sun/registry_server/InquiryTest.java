/*
 * Exercises the registry's inquiry requests end to end over HTTP. A class-level setup publishes
 * four tModels, deletes one of them so that it is hidden, and saves three businesses. It keeps the
 * generated keys in static fields that every test then puts into its queries. Requests are built
 * from small string helpers, posted through the base class and read back with regular expressions,
 * so each test depends on publish() having run and on that data staying unchanged.
 */
package com.sun.registry_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** find_* and get_*Detail on published businesses and tModels. */
public class InquiryTest extends RegistryTestCase {

    /**
     * Keys filled by publish(): cat, http, soap and gone are tModel keys in the order they were
     * saved, acme, labs and beta are business keys, and shop is the first service key.
     */
    private static String cat, http, soap, gone, acme, labs, beta, shop;

    /** The group-1 matches of regex in xml, joined by "|". */
    private static String all(String xml, String regex) {
        // Gives an empty string when nothing matches; for example, matches "a" and then "b" give
        // "a|b".
        StringBuffer found = new StringBuffer();
        for (Matcher m = Pattern.compile(regex).matcher(xml); m.find(); )
            found.append(found.length() > 0 ? "|" : "").append(m.group(1));
        return found.toString();
    }

    /** The texts of the first children of the elements name in xml: their names, access points. */
    private static String list(String xml, String name) {
        // Requires a space after the element name, so only elements with attributes are matched,
        // and the child must follow with no whitespace; for example, <businessInfo
        // businessKey="k"><name>Acme Corp</name> yields "Acme Corp".
        return all(xml, "<" + name + " [^>]*><\\w+[^>]*>([^<]*)<");
    }

    /**
     * For example, q("orAllKeys") gives
     * <findQualifiers><findQualifier>orAllKeys</findQualifier></findQualifiers>; with no arguments
     * it gives an empty findQualifiers element.
     */
    private static String q(String... qualifiers) {
        String s = "<findQualifiers>";
        for (int i = 0; i < qualifiers.length; i++) s += "<findQualifier>" + qualifiers[i] + "</findQualifier>";
        return s + "</findQualifiers>";
    }

    private static String ref(String key, String value) {
        return "<keyedReference tModelKey=\"" + key + "\" keyValue=\"" + value + "\"/>";
    }

    private static String tModels(String... keys) {
        String s = "<tModelBag>";
        for (int i = 0; i < keys.length; i++) s += "<tModelKey>" + keys[i] + "</tModelKey>";
        return s + "</tModelBag>";
    }

    /**
     * attributes is appended straight after the generic and xmlns attributes, so it must start
     * with a space or be empty; for example, " businessKey=\"K\"".
     */
    private static String find(String what, String attributes, String body) throws Exception {
        return post("<find_" + what + UDDI + attributes + ">" + body + "</find_" + what + ">");
    }

    /**
     * tModels is a space-separated key list: each run of non-spaces becomes a tModelInstanceInfo,
     * so "k1 k2" gives two infos. The empty bindingKey gets a key from the server, which later
     * tests read back.
     */
    private static String binding(String url, String tModels) {
        return "<bindingTemplate bindingKey=\"\"><accessPoint URLType=\"http\">" + url + "</accessPoint><tModelInstanceDetails>"
            + tModels.replaceAll("(\\S+)", "<tModelInstanceInfo tModelKey=\"$1\"/>") + "</tModelInstanceDetails></bindingTemplate>";
    }

    @BeforeClass
    public static void publish() throws Exception {
        // token() also creates the account before asking for the token.
        String t = "<authInfo>" + token("inq", "pw") + "</authInfo>";
        // The names differ only in case so that later tests can check case-insensitive matching.
        // The keys are read in the order they appear in the answer, which is taken to be the order
        // of the request.
        String[] k = all(post("<save_tModel" + UDDI + ">" + t + "<tModel tModelKey=\"\"><name>Categories</name></tModel>"
            + "<tModel tModelKey=\"\"><name>uddi-org:http</name></tModel><tModel tModelKey=\"\"><name>UDDI-ORG:soap</name></tModel>"
            + "<tModel tModelKey=\"\"><name>uddi-org:gone</name></tModel></save_tModel>"), "<tModel [^>]*tModelKey=\"([^\"]*)\"").split("\\|");
        cat = k[0]; http = k[1]; soap = k[2]; gone = k[3];
        // Hiding "gone" lets a later test show that find_tModel skips it while get_tModelDetail
        // still returns it.
        post("<delete_tModel" + UDDI + ">" + t + "<tModelKey>" + gone + "</tModelKey></delete_tModel>");
        String saved = post("<save_business" + UDDI + ">" + t
            + "<businessEntity businessKey=\"\"><discoveryURLs><discoveryURL useType=\"businessEntity\">http://acme/d</discoveryURL></discoveryURLs>"
            + "<name>Acme Corp</name><businessServices><businessService serviceKey=\"\"><name>Shop</name><bindingTemplates>"
            + binding("http://a/1", http + " " + soap) + binding("http://a/2", soap) + "</bindingTemplates><categoryBag>" + ref(cat, "1")
            + "</categoryBag></businessService></businessServices><identifierBag>" + ref(cat, "id-1") + "</identifierBag><categoryBag>"
            + ref(cat, "1") + ref(cat, "2") + "</categoryBag></businessEntity>"
            + "<businessEntity businessKey=\"\"><name>acme labs</name><businessServices><businessService serviceKey=\"\"><name>SHOP two</name>"
            + "<bindingTemplates>" + binding("http://l/1", http) + "</bindingTemplates></businessService></businessServices>"
            + "<categoryBag>" + ref(cat, "1") + "</categoryBag></businessEntity>"
            + "<businessEntity businessKey=\"\"><name>Beta Inc</name><categoryBag>" + ref(cat, "2") + "</categoryBag></businessEntity></save_business>");
        // The pattern needs the businessEntity element itself, so the businessKey attributes
        // carried by nested services are not counted.
        k = all(saved, "<businessEntity [^>]*businessKey=\"([^\"]*)\"").split("\\|");
        acme = k[0]; labs = k[1]; beta = k[2];
        shop = all(saved, "<businessService [^>]*serviceKey=\"([^\"]*)\"").split("\\|")[0];
    }

    @Test
    public void findBusinessMatchesNamesSortsAndCuts() throws Exception {
        // With no criteria all three are returned, sorted by name ignoring case: "Acme Corp",
        // "acme labs", "Beta Inc".
        assertEquals("Acme Corp|acme labs|Beta Inc", list(find("business", "", ""), "businessInfo"));
        // By default the name is a case-insensitive prefix, so "ACME" matches both Acme
        // businesses.
        String acmes = find("business", "", "<name>ACME</name>");
        assertEquals("Acme Corp|acme labs", list(acmes, "businessInfo"));
        // Answers carry serviceInfos tagged with their businessKey, and they have no truncated
        // attribute when every row fits.
        assertTrue(acmes.contains("<serviceInfo businessKey=\"" + acme + "\"") && !acmes.contains("truncated"));
        // With caseSensitiveMatch, "acme" matches only the lowercase "acme labs".
        assertEquals("acme labs", list(find("business", "", q("caseSensitiveMatch") + "<name>acme</name>"), "businessInfo"));
        // With exactNameMatch, "acme" is not a whole name, while "ACME LABS" still matches "acme
        // labs"; the test expects the two names to be ORed and case to be ignored.
        assertEquals("acme labs", list(find("business", "", q("exactNameMatch") + "<name>acme</name><name>ACME LABS</name>"), "businessInfo"));
        // In descending order the list is Beta Inc, acme labs, Acme Corp; maxRows 2 keeps the
        // first two and marks the answer truncated.
        String desc = find("business", " maxRows=\"2\"", q("sortByNameDesc"));
        assertEquals("Beta Inc|acme labs", list(desc, "businessInfo"));
        assertTrue(desc.contains("truncated=\"true\""));
    }

    @Test
    public void findBusinessMatchesBags() throws Exception {
        // The first reference's key is lowercased to show that tModelKeys compare without case. By
        // default category references are ANDed, so only Acme Corp, which has both 1 and 2,
        // matches.
        String both = "<categoryBag>" + ref(cat.toLowerCase(), "1") + ref(cat, "2") + "</categoryBag>";
        assertEquals("Acme Corp", list(find("business", "", both), "businessInfo"));
        assertEquals("Acme Corp|acme labs|Beta Inc", list(find("business", "", q("orAllKeys") + both), "businessInfo"));
        // Identifier references are expected to be ORed by default, so id-1 alone finds Acme Corp
        // even though "nope" matches nothing; with andAllKeys nothing matches.
        String ids = "<identifierBag>" + ref(cat, "id-1") + ref(cat, "nope") + "</identifierBag>";
        assertEquals("Acme Corp", list(find("business", "", ids), "businessInfo"));
        assertEquals("", list(find("business", "", q("andAllKeys") + ids), "businessInfo"));
        // A tModelBag is ANDed by default: only Acme Corp has bindings for both http and soap,
        // while acme labs has only http. With orAllKeys both are found.
        assertEquals("Acme Corp", list(find("business", "", tModels(http, soap)), "businessInfo"));
        assertEquals("Acme Corp|acme labs", list(find("business", "", q("orAllKeys") + tModels(http, soap)), "businessInfo"));
        String urls = "<discoveryURLs><discoveryURL useType=\"businessEntity\">http://acme/d</discoveryURL></discoveryURLs>";
        assertEquals("Acme Corp", list(find("business", "", urls), "businessInfo"));
    }

    @Test
    public void findServiceAndBinding() throws Exception {
        // Service names match as a case-insensitive prefix across every business.
        assertEquals("Shop|SHOP two", list(find("service", "", "<name>shop</name>"), "serviceInfo"));
        assertEquals("SHOP two", list(find("service", " businessKey=\"" + labs + "\"", ""), "serviceInfo"));
        // Category 1 and a soap binding hold only for Shop; "SHOP two" has no category of its own
        // and no soap binding.
        assertEquals("Shop", list(find("service", "", "<categoryBag>" + ref(cat, "1") + "</categoryBag>" + tModels(soap)), "serviceInfo"));
        // An unknown businessKey gives errno 10210 instead of an empty list.
        assertEquals("10210", errno(find("service", " businessKey=\"NONE\"", "")));
        String key = " serviceKey=\"" + shop + "\"";
        // Inside Shop, soap alone matches both bindings, but soap together with http matches only
        // the first binding, which lists both.
        assertEquals("http://a/1|http://a/2", list(find("binding", key, tModels(soap)), "bindingTemplate"));
        assertEquals("http://a/1", list(find("binding", key, tModels(soap, http)), "bindingTemplate"));
        // orAllKeys would give both bindings; maxRows 1 keeps the first and sets truncated.
        String cut = find("binding", key + " maxRows=\"1\"", q("orAllKeys") + tModels(soap, http));
        assertTrue(list(cut, "bindingTemplate").equals("http://a/1") && cut.contains("truncated=\"true\""));
        assertEquals("10210", errno(find("binding", " serviceKey=\"NONE\"", tModels(soap))));
    }

    @Test
    public void findTModelSkipsHiddenOnesThatGetStillReads() throws Exception {
        // "UDDI-org" is a case-insensitive prefix of both "uddi-org:http" and "UDDI-ORG:soap". The
        // hidden "uddi-org:gone" is left out.
        assertEquals("uddi-org:http|UDDI-ORG:soap", list(find("tModel", "", "<name>UDDI-org</name>"), "tModelInfo"));
        // The hidden key is asked for first, to show that the answer follows request order and
        // still returns hidden tModels.
        String hidden = post("<get_tModelDetail" + UDDI + "><tModelKey>" + gone + "</tModelKey><tModelKey>" + cat + "</tModelKey></get_tModelDetail>");
        assertEquals("uddi-org:gone|Categories", list(hidden, "tModel"));
        assertFalse(hidden.contains("hidden"));
        assertEquals("uddi-org:gone", list(get("tModel?tModelKey=" + gone), "tModel"));
    }

    @Test
    public void getDetailsAnswerInRequestOrder() throws Exception {
        // The answer follows request order, Beta Inc and then acme labs, not name order.
        String detail = post("<get_businessDetail" + UDDI + "><businessKey>" + beta + "</businessKey><businessKey>" + labs + "</businessKey></get_businessDetail>");
        // The optional group skips a discoveryURLs block before the name, and the lazy .*? stops
        // at the first closing tag.
        assertEquals("Beta Inc|acme labs", all(detail, "<businessEntity [^>]*>(?:<discoveryURLs>.*?</discoveryURLs>)?<name>([^<]*)"));
        assertEquals("acme labs", all(get("businessEntityExt?businessKey=" + labs), "<businessEntityExt><businessEntity [^>]*><name>([^<]*)"));
        assertEquals("Shop", list(get("businessService?serviceKey=" + shop), "businessService"));
        // The entity nests Shop's two bindings in the order they were saved.
        String entity = get("businessEntity?businessKey=" + acme);
        assertEquals("http://a/1|http://a/2", list(entity, "bindingTemplate"));
        String bindingKey = all(entity, "bindingKey=\"([^\"]*)\"").split("\\|")[1];
        assertEquals("http://a/2", list(get("bindingTemplate?bindingKey=" + bindingKey), "bindingTemplate"));
        // One unknown key faults the whole request with 10210, even though shop exists.
        assertEquals("10210", errno(post("<get_serviceDetail" + UDDI + "><serviceKey>" + shop + "</serviceKey><serviceKey>NONE</serviceKey></get_serviceDetail>")));
    }

    @Test
    public void unsupportedFindQualifierIsNamed() throws Exception {
        // An unsupported qualifier gives errno 10050, and the fault text names the qualifier.
        String fault = find("tModel", "", q("soundex"));
        assertTrue(errno(fault).equals("10050") && fault.contains("soundex"));
    }
}
