/*
 * Tests ParticleFilter with rules made by toFilter from tuples, locations, source ids and other
 * filters, flagged by P_FILTER words. Each test ORs one FILTER_TYPE with one FILTER_CONCAT flag,
 * adds the rule, then calls apply on a ParticlePacket. The tests expect apply to return 1 when the
 * packet passes and 0 when it does not. Later rules combine with earlier ones through their concat
 * flag, and FILTER_MODE flags change how a single rule compares.
 */
import edu.zendalix.particles.libParticle.P_FILTER;
import edu.zendalix.particles.libParticle.ParticleFilter;
import edu.zendalix.particles.libParticle.ParticleLocation;
import edu.zendalix.particles.libParticle.ParticlePacket;
import edu.zendalix.particles.libParticle.ParticleSrcId;
import edu.zendalix.particles.libParticle.ParticleTuple;

import junit.framework.TestCase;

public class ParticleFilterTest extends TestCase {
    static{
        // Runs once when the class loads, before any test builds the native-backed objects below.
        System.loadLibrary("particleJava");
    }

    public void testAddArgumentsChecked(){
        ParticleFilter f = new ParticleFilter("Test Filter");
        try {
            // A null rule must make add throw. fail raises a junit Error, not an Exception, so the
            // catch below cannot swallow it.
            f.add(P_FILTER.FILTER_TYPE_ID, null);
            fail("no exception");
        }
        catch ( Exception ex) {/* ok */}
    }

    public void testApplyArgumentsChecked(){
        ParticleFilter f = new ParticleFilter("Mein toller Filter");
        try {
            // apply(null) must throw before assertEquals runs. If it returns, fail ends the test
            // whatever the value.
            assertEquals(1, f.apply(null));
            fail();
        } catch (Exception e){}
    }

    public void testAddAcl(){
        short[] data = {0x00, 0x01, 0x02, 0x03};
        ParticleTuple tup = new ParticleTuple("SDA", data, 1);
        ParticleFilter f = new ParticleFilter("Test Filter");
        // Only checks that adding a tuple rule does not throw; nothing is applied.
        f.add(P_FILTER.FILTER_TYPE_ACL | P_FILTER.FILTER_CONCAT_AND,tup.toFilter());
    }

    public void testApplyAcl(){
        ParticlePacket pkt = new ParticlePacket();
        ParticleFilter f = new ParticleFilter("Mein toller Filter");
        short[] data = {0x00, 0x01, 0x02, 0x03};
        pkt.aclAdd("ACL", data, 0);
        // The rule comes from the packet's own first tuple, so the same packet must pass.
        f.add(P_FILTER.FILTER_TYPE_ACL | P_FILTER.FILTER_CONCAT_AND, pkt.firstAcl().toFilter());
        assertEquals(1, f.apply(pkt));

        pkt = new ParticlePacket();
        // Same bytes under type "SDD" instead of "ACL", so the type difference alone makes the
        // rule fail.
        pkt.aclAdd("SDD", data, 0);
        assertEquals(0, f.apply(pkt));
    }

    public void testAddLocation(){
        ParticleLocation loc = new ParticleLocation("127.127.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.123");
        ParticleFilter f = new ParticleFilter("mein toller Filter");
        f.add(P_FILTER.FILTER_CONCAT_AND | P_FILTER.FILTER_TYPE_LOCATION, loc.toFilter());
    }

    public void testApplyLocation(){
        ParticleLocation loc = new ParticleLocation("127.127.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.123");
        ParticlePacket pkt = new ParticlePacket();
        ParticleFilter f = new ParticleFilter("mein toller Filter");
        assertNotNull(loc.toFilter());
        f.add(P_FILTER.FILTER_CONCAT_AND | P_FILTER.FILTER_TYPE_LOCATION, loc.toFilter());

        // A fresh packet with no location set must not pass the location rule.
        assertEquals(0, f.apply(pkt));

        pkt.setLocation(loc);
        assertEquals(1, f.apply(pkt));
    }

    public void testAddSrcId(){
        ParticleSrcId id = new ParticleSrcId("127.0.0.0.0.0.0.123");
        ParticleFilter f = new ParticleFilter("mein toller Filter");
        f.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND, id.toFilter());
    }

    public void testApplySrcId(){
        ParticleSrcId id = new ParticleSrcId("127.0.0.0.0.0.0.123");
        ParticlePacket pkt = new ParticlePacket();
        ParticleFilter f = new ParticleFilter("mein toller Filter");
        f.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND, id.toFilter());

        assertEquals(0, f.apply(pkt));

        pkt.setSrcId(id);
        assertEquals(1, f.apply(pkt));
    }

    public void testAddFilter(){
        ParticleSrcId id = new ParticleSrcId("127.0.0.0.0.0.0.123");
        ParticleFilter f = new ParticleFilter("mein toller Filter");
        ParticleFilter f2 = new ParticleFilter("mein toller Filter");

        int a = P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND;
        int b = P_FILTER.FILTER_TYPE_FILTER | P_FILTER.FILTER_CONCAT_AND;

        f.add(a, id.toFilter());
        // A whole filter, turned into a rule by toFilter, nests in another filter under
        // FILTER_TYPE_FILTER.
        f2.add(b, f.toFilter());
    }

    public void testApplyConcatOrAndNot(){
        ParticleSrcId id = new ParticleSrcId("127.0.0.0.0.0.0.123");
        ParticleSrcId other = new ParticleSrcId("1.0.0.0.0.0.0.1");
        ParticlePacket pkt = new ParticlePacket();
        pkt.setSrcId(id);

        ParticleFilter f = new ParticleFilter("or");
        f.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND, other.toFilter());
        // The only rule asks for the other id, so the packet carrying id fails.
        assertEquals(0, f.apply(pkt));
        f.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_OR, id.toFilter());
        // The OR rule on the packet's own id lets it pass although the first rule still fails: 0
        // OR 1 gives 1.
        assertEquals(1, f.apply(pkt));

        ParticleFilter not = new ParticleFilter("not");
        not.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND | P_FILTER.FILTER_MODE_NOT, other.toFilter());
        // NOT inverts the rule: the packet's id differs from other, so it passes.
        assertEquals(1, not.apply(pkt));
        not.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND | P_FILTER.FILTER_MODE_NOT, id.toFilter());
        // The added NOT rule on its own id fails, and 1 AND 0 gives 0.
        assertEquals(0, not.apply(pkt));
    }

    public void testApplyWildcard(){
        ParticlePacket pkt = new ParticlePacket();
        pkt.setSrcId(new ParticleSrcId("127.0.0.0.0.0.9.123"));
        ParticleSrcId rule = new ParticleSrcId("127.0.0.0.0.0.0.123");

        ParticleFilter exact = new ParticleFilter("exact");
        exact.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND, rule.toFilter());
        // Rule and packet differ only in the seventh value, 0 against 9, so the exact comparison
        // fails.
        assertEquals(0, exact.apply(pkt));

        // Zero bytes of the rule match any byte.
        ParticleFilter wild = new ParticleFilter("wild");
        wild.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND | P_FILTER.FILTER_MODE_WILDCARD, rule.toFilter());
        // With FILTER_MODE_WILDCARD, the rule's 0 at that position accepts the 9, and every other
        // value is equal.
        assertEquals(1, wild.apply(pkt));
    }

    public void testApplyAclPosition(){
        ParticlePacket pkt = new ParticlePacket();
        pkt.aclAdd("ACL", new short[] {1, 2, 3, 4}, 0);
        ParticleTuple start = new ParticleTuple("ACL", new short[] {1, 2}, 0);

        ParticleFilter acl = new ParticleFilter("acl");
        acl.add(P_FILTER.FILTER_TYPE_ACL | P_FILTER.FILTER_CONCAT_AND, start.toFilter());
        // The packet's tuple holds 1 2 3 4 and the rule holds 1 2. The plain ACL type is expected
        // not to match this shorter rule.
        assertEquals(0, acl.apply(pkt));

        ParticleFilter pos = new ParticleFilter("position");
        pos.add(P_FILTER.FILTER_TYPE_ACL_POSITION | P_FILTER.FILTER_CONCAT_AND, start.toFilter());
        // The positional type is expected to match, since 1 2 are the tuple's first two bytes.
        assertEquals(1, pos.apply(pkt));

        ParticleFilter shifted = new ParticleFilter("shifted");
        shifted.add(P_FILTER.FILTER_TYPE_ACL_POSITION | P_FILTER.FILTER_CONCAT_AND,
                new ParticleTuple("ACL", new short[] {2, 3}, 0).toFilter());
        // 2 3 also occurs in the tuple but one byte in, so the positional rule fails.
        assertEquals(0, shifted.apply(pkt));
    }

    public void testApplyNestedFilterKeepsItsCopy(){
        ParticleSrcId id = new ParticleSrcId("127.0.0.0.0.0.0.123");
        ParticleFilter inner = new ParticleFilter("inner");
        inner.add(P_FILTER.FILTER_TYPE_ID | P_FILTER.FILTER_CONCAT_AND, id.toFilter());
        ParticleFilter outer = new ParticleFilter("outer");
        outer.add(P_FILTER.FILTER_TYPE_FILTER | P_FILTER.FILTER_CONCAT_AND, inner.toFilter());
        // The test expects outer to keep its own copy of the rules, so deleting inner after the
        // add must leave outer usable.
        inner.delete();

        ParticlePacket pkt = new ParticlePacket();
        assertEquals(0, outer.apply(pkt));
        pkt.setSrcId(id);
        id.delete();
        // The id is deleted after setSrcId, yet the packet must still match, so the test expects
        // the packet to hold its own copy of the id.
        assertEquals(1, outer.apply(pkt));
    }
}
