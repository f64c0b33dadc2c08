/*
 * Checks that each concrete message class in the protocol package survives being split into frames
 * and read back field for field. It finds the classes by listing the class files beside
 * CostanzaMessage. It builds each class by reflection, filling every field with a distinct value.
 * It sends the message through the framing side of the test accessory and compares the result
 * field by field. Six rounds pick different concrete subclasses for abstract or shared field
 * types, so each variant of a nested value takes part.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtoTest {
    /** Local bookkeeping of a message, not sent. */
    private static final List<String> LOCAL = Arrays.asList("bufferedPack",
            "mSendStatusListeners", "nackCounter", "sourceName", "sent");
    /** Also left as the constructors set them: the type and cid type name the class. */
    private static final List<String> NOT_FILLED = Arrays.asList("bufferedPack",
            "mSendStatusListeners", "nackCounter", "sourceName", "sent", "type", "cidType");

    /**
     * Test accessory used only for its framing: frames turns a message into byte frames, and
     * message reads them back one at a time.
     */
    private final CommunicationManagerTest.Accessory mProto =
            new CommunicationManagerTest.Accessory();

    /**
     * Every top-level class in the package, filled once by the test and then searched by create
     * for concrete subtypes.
     */
    private final List<Class<?>> mClasses = new ArrayList<Class<?>>();
    /**
     * Shared across all values made in the test, so each filled field gets a fresh number.
     */
    private int mCounter;

    /**
     * Every message class of the package, each field set, comes back from its frames (several for
     * the long byte arrays) with the same fields. The rounds pick each kind of touch action.
     */
    @Test
    public void everyMessageClassComesBackWithItsFields() throws Exception {
        String pkg = CostanzaMessage.class.getPackage().getName();
        // Turning the resource URI into a File needs the classes to sit as files in a directory,
        // not inside a jar.
        File dir = new File(CostanzaMessage.class.getResource("CostanzaMessage.class").toURI())
                .getParentFile();
        for (String name : dir.list()) {
            // Nested and anonymous classes, whose names contain '$', are left out.
            if (name.endsWith(".class") && !name.contains("$")) {
                mClasses.add(Class.forName(pkg + "." + name.replace(".class", "")));
            }
        }
        int tested = 0;
        for (int round = 0; round < 6; round++) {
            for (Class<?> c : mClasses) {
                // CostanzaResource, abstract classes and classes that are not messages are not
                // round-tripped themselves, though they can still appear as field values.
                if (!CostanzaMessage.class.isAssignableFrom(c) || c == CostanzaResource.class
                        || Modifier.isAbstract(c.getModifiers())) {
                    continue;
                }
                CostanzaMessage msg = (CostanzaMessage) create(c, round);
                byte[][] frames = mProto.frames(msg);
                assertNotNull(c.getName(), frames);
                CostanzaMessage back = null;
                for (int i = 0; i < frames.length; i++) {
                    // Frames may hold at most 1024 bytes, so the 1500-byte arrays from value must
                    // be split over several frames.
                    assertTrue(frames[i].length <= 1024);
                    back = mProto.message(frames[i]);
                    // A message comes back only with the last frame, and each earlier frame must
                    // yield null.
                    assertEquals(c.getName(), i == frames.length - 1, back != null);
                }
                assertSameFields(c.getSimpleName(), msg, back);
                tested++;
            }
        }
        // One message is tested per qualifying class in each of the six rounds, so the package
        // must hold exactly 67 such classes.
        assertEquals(6 * 67, tested);
    }

    private Object create(Class<?> type, int round) throws Exception {
        List<Class<?>> kinds = new ArrayList<Class<?>>();
        for (Class<?> c : mClasses) {
            if (type.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                kinds.add(c);
            }
        }
        // The round chooses among the concrete classes assignable to the type. For example, with
        // three kinds, round 4 picks the second kind (4 % 3 = 1). If no concrete class fits, the
        // modulo divides by zero.
        Class<?> c = kinds.get(round % kinds.size());
        Constructor<?> ctor = c.getDeclaredConstructors()[0];
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            // The last declared constructor that does not take its own class is used, which skips
            // copy constructors.
            if (!Arrays.asList(k.getParameterTypes()).contains(c)) {
                ctor = k;
            }
        }
        Object[] args = new Object[ctor.getParameterTypes().length];
        // Every argument is a boxed int 0, so the chosen constructor must accept that for each
        // parameter.
        Arrays.fill(args, 0);
        Object o = ctor.newInstance(args);
        // Walks up to Object so inherited fields are filled too. Each field is set after
        // construction, which overrides what the constructor stored.
        for (Class<?> k = c; k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !NOT_FILLED.contains(f.getName())) {
                    f.setAccessible(true);
                    f.set(o, value(f.getType(), f.get(o), round));
                }
            }
        }
        return o;
    }

    private Object value(Class<?> type, Object old, int round) throws Exception {
        int n = ++mCounter * 0x01030507;
        if (type == int.class) {
            return n;
        } else if (type == long.class) {
            // Multiplying by 2^32 + 7 moves n into the upper 32 bits, so the long's high half is
            // checked too.
            return n * 0x100000007L;
        } else if (type == boolean.class) {
            // The current value is flipped so a boolean always differs from the constructor's
            // default.
            return !(Boolean) old;
        } else if (type == byte.class) {
            return (byte) n;
        } else if (type == String.class) {
            // Adds two non-ASCII characters, one outside Latin-1, so the string encoding is
            // checked beyond ASCII.
            return "v" + n + "\u00e4\u4e2d";
        } else if (type == int[].class) {
            return new int[] {n, -n, 7};
        } else if (type == byte[].class) {
            byte[] data = new byte[1500];
            Arrays.fill(data, (byte) n);
            // The last byte is fixed at 1, so a copy that loses or zeroes its tail fails the
            // element-by-element comparison.
            data[1499] = 1;
            return data;
        } else if (type.isArray()) {
            Object array = Array.newInstance(type.getComponentType(), 2);
            Array.set(array, 0, create(type.getComponentType(), round));
            // The two elements use rounds round and round + 1, so an array of an abstract type
            // holds two different subclasses.
            Array.set(array, 1, create(type.getComponentType(), round + 1));
            return array;
        }
        // Any other field type is built recursively as a nested object, so it needs a concrete
        // class in this package.
        return create(type, round);
    }

    private void assertSameFields(String path, Object expected, Object actual) throws Exception {
        // Values not from this code base, such as Strings and boxed numbers, are compared with
        // equals. Arrays are compared by length and then element by element, and a null expected
        // value requires a null actual value.
        if (expected == null || !expected.getClass().getName().startsWith("com.velnenor")) {
            if (expected != null && expected.getClass().isArray()) {
                assertEquals(path, Array.getLength(expected), Array.getLength(actual));
                for (int i = 0; i < Array.getLength(expected); i++) {
                    assertSameFields(path + "[" + i + "]", Array.get(expected, i), Array.get(actual, i));
                }
            } else {
                assertEquals(path, expected, actual);
            }
            return;
        }
        assertEquals(path, expected.getClass(), actual.getClass());
        for (Class<?> k = expected.getClass(); k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                // Skips only the local bookkeeping fields, so type and cidType are still compared
                // even though create leaves them as the constructors set them.
                if (!Modifier.isStatic(f.getModifiers()) && !LOCAL.contains(f.getName())) {
                    f.setAccessible(true);
                    assertSameFields(path + "." + f.getName(), f.get(expected), f.get(actual));
                }
            }
        }
    }
}
