/*
 * Exercises GsonExtensionUtil.toObject, which turns either JSON text or text shaped like "{a=1,
 * b={c=x}}" into nested maps and lists. Values become the narrowest type that fits, unless the
 * constructor's name-to-class map overrides a field's type. The tests cover deep and repeated
 * nesting, lists of lists and a top-level list. They also check that overrides reach fields at any
 * depth and that bad values or mismatched brackets throw GsonExtensionUtilException.
 */
package io.github.quadevan;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GsonExtensionUtilTest {

    @Test
    void jsonTextGoesThroughJackson() throws Throwable {
        Object result = new GsonExtensionUtil().toObject("{ \"a\": {\"b\": [1, 2]}, \"c\": \"x\"}");
        // Map.equals compares entries only, so whichever map and list classes the result uses, it
        // matches when JSON integers come back as Integer.
        assertEquals(Map.of("a", Map.of("b", List.of(1, 2)), "c", "x"), result);
    }

    @Test
    void mapTextGivesNestedMapsOfNarrowestTypes() throws Throwable {
        GsonExtensionUtil util = new GsonExtensionUtil();
        Map<String, Object> result = (Map<String, Object>) util.toObject(
                "{a=1, b={c=3000000000, d={e=1.5}}, f=true, g=null, h= some text }");
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so it must come back as a Long,
        // while 1.5 becomes a Double.
        assertEquals(Map.of("c", 3000000000L, "d", Map.of("e", 1.5)), result.get("b"));
        assertEquals(1, result.get("a"));
        assertEquals(true, result.get("f"));
        // Map.of rejects null values, so a key given as null is checked by presence and a null
        // lookup instead.
        assertTrue(result.containsKey("g"));
        assertNull(result.get("g"));
        assertEquals("some text", result.get("h"));
        assertEquals(Map.of("a", 1, "b", Map.of("c", "x")), util.toObject("{a=1,\n b={c=x}}"));
        // Spaces after '=' and line breaks between entries are dropped, so " 2" and "  12\n" parse
        // as the integers 2 and 12.
        assertEquals(Map.of("a", 1, "b", 2, "c", 12), util.toObject("{a=1, b= 2,\n c=  12\n}"));
        // Only the first '=' of an entry splits key from value, so values holding '=' or '?' stay
        // whole, and "e=" gives an empty string.
        assertEquals(Map.of("u", "http://x?a=1", "t", "ab==", "e", ""), util.toObject("{u=http://x?a=1, t=ab==, e=}"));
    }

    @Test
    void manyNestedMapsAndRepeatedCallsKeepEveryMap() throws Throwable {
        StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < 30; i++) {
            // Builds "{k0={v=0}, k1={v=1}, …}", with no comma before the first entry.
            text.append(i == 0 ? "" : ", ").append("k").append(i).append("={v=").append(i).append("}");
        }
        Map<String, Object> result = (Map<String, Object>) new GsonExtensionUtil().toObject(text + "}");
        assertEquals(30, result.size());
        for (int i = 0; i < 30; i++) {
            assertEquals(Map.of("v", i), result.get("k" + i));
        }
        // The same instance is reused ten times, and each call must give an equal result.
        GsonExtensionUtil util = new GsonExtensionUtil();
        for (int call = 0; call < 10; call++) {
            assertEquals(Map.of("a", Map.of("b", Map.of("c", 1)), "d", List.of(Map.of("e", 2))),
                    util.toObject("{a={b={c=1}}, d=[{e=2}]}"));
        }
    }

    @Test
    void listsInMapText() throws Throwable {
        assertEquals(Map.of("a", List.of(1, "x", 2.5), "b", List.of(Map.of("c", 1), Map.of("d", 2)), "e", List.of()),
                new GsonExtensionUtil().toObject("{a=[1, x, 2.5], b=[{c=1}, {d=2}], e=[]}"));
    }

    @Test
    void listsOfListsInMapText() throws Throwable {
        GsonExtensionUtil util = new GsonExtensionUtil();
        assertEquals(Map.of("a", List.of(List.of(1, 2), List.of(3, 4))), util.toObject("{a=[[1, 2], [3, 4]]}"));
        assertEquals(Map.of("a", List.of(List.of(-1, 2))), util.toObject("{a=[[-1, 2]]}"));
        assertEquals(Map.of("a", List.of(List.of(Map.of("x", 1), Map.of("y", 2)))),
                util.toObject("{a=[[{x=1}, {y=2}]]}"));
        assertEquals(Map.of("a", List.of(List.of(Map.of("x", 1)), List.of(Map.of("y", 2)))),
                util.toObject("{a=[[{x=1}], [{y=2}]]}"));
        assertEquals(Map.of("a", List.of(List.of(List.of(1, 2), List.of(3)), List.of(4))),
                util.toObject("{a=[[[1, 2], [3]], [4]]}"));
        // Items in one list may sit at different depths, here a list followed by a plain integer.
        assertEquals(Map.of("a", List.of(List.of(1), 2)), util.toObject("{a=[[1], 2]}"));
        assertEquals(Map.of("a", List.of(1, List.of(2)), "b", List.of(List.of(), List.of(3))),
                util.toObject("{a=[1, [2]], b=[[], [3]]}"));
    }

    @Test
    void textThatIsAListGivesAList() throws Throwable {
        GsonExtensionUtil util = new GsonExtensionUtil();
        assertEquals(List.of(Map.of("a", 1), Map.of("b", 2)), util.toObject("[{a=1}, {b=2}]"));
        // Quoted strings inside a list are accepted; only the count of items is checked.
        assertEquals(2, ((List<?>) util.toObject("[\"a\",\"b\"]")).size());
    }

    @Test
    void overridesConvertFieldsAtAnyDepth() throws Throwable {
        // Overrides match by field name wherever it appears, even inside lists: "id=6" becomes 6L
        // and "f=2.5" becomes 2.5f.
        GsonExtensionUtil util = new GsonExtensionUtil(Map.of("id", Long.class, "f", Float.class));
        assertEquals(Map.of("id", 1L, "a", Map.of("id", 5L, "f", 2.5f), "b", List.of(Map.of("id", 6L))),
                util.toObject("{id=1, a={f=2.5, id= 5}, b=[{id=6}]}"));
        // A value the override type cannot parse throws, whether it is at the top level, in a
        // nested map or in a map inside a list.
        for (String text : List.of("{id=abc}", "{a={id=abc}, b=1}", "{a=[{id=abc}]}")) {
            GsonExtensionUtilException e = assertThrows(GsonExtensionUtilException.class, () -> util.toObject(text));
            assertTrue(e.getMessage().startsWith("Illegal parsing 'abc'"), e.getMessage());
        }
    }

    @Test
    void bracketErrorsThrow() {
        GsonExtensionUtil util = new GsonExtensionUtil();
        // "[1}" closes a list with '}', and the message names the wrong bracket.
        GsonExtensionUtilException e = assertThrows(GsonExtensionUtilException.class, () -> util.toObject("{a=[1}"));
        assertTrue(e.getMessage().contains("illegal bracket closed: }"), e.getMessage());
        // A surplus closing brace after a complete map also throws, though its message is not
        // checked here.
        assertThrows(GsonExtensionUtilException.class, () -> util.toObject("{a=1}}"));
    }
}
