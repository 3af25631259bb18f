/*
 * Declares the static native entry points behind the wrappers in this package; because the class
 * is package-private, only classes here can call them. The first long argument is the receiver's
 * native address, later long arguments are other objects' addresses or 0 for null, and a returned
 * long is an address that the wrapper turns into null when it is 0. Nothing in this class loads
 * the native library, so it must be loaded before the first call or the JVM throws
 * UnsatisfiedLinkError.
 */
package edu.zendalix.particles.libParticle;

class libparticleJNI {
	/**
	 * The source id constructors take a short array or text and return a new address that
	 * ParticleSrcId then owns.
	 */
	public final static native long new_ParticleSrcId__SWIG_0(short[] jarg1);
	public final static native long new_ParticleSrcId__SWIG_1(String jarg1);
	public final static native void delete_ParticleSrcId(long jarg1);
	public final static native long ParticleSrcId_toFilter(long jarg1);
	public final static native short[] ParticleSrcId_toArray(long jarg1);
	/**
	 * Returns 0 when the two ids are equal, which is how ParticleSrcId.equals reads it.
	 */
	public final static native int ParticleSrcId_id_equals(long jarg1, long jarg2);
	public final static native int ParticleSrcId_hashCode(long jarg1);
	public final static native String ParticleSrcId_toString(long jarg1);
	/**
	 * The location constructors mirror the source id ones, taking a short array or text.
	 */
	public final static native long new_ParticleLocation__SWIG_0(short[] jarg1);
	public final static native long new_ParticleLocation__SWIG_1(String jarg1);
	public final static native void delete_ParticleLocation(long jarg1);
	public final static native long ParticleLocation_toFilter(long jarg1);
	public final static native short[] ParticleLocation_toArray(long jarg1);
	public final static native String ParticleLocation_toString(long jarg1);
	public final static native short[] ParticleLocation_getRoot(long jarg1);
	public final static native String ParticleLocation_getNode(long jarg1, int jarg2);
	public final static native int ParticleLocation_getX(long jarg1);
	public final static native int ParticleLocation_getY(long jarg1);
	public final static native int ParticleLocation_getZ(long jarg1);
	public final static native short ParticleLocation_getDeviation(long jarg1);
	/**
	 * Each constant getter is called from P_FILTER's static field initializers.
	 */
	public final static native int get_FILTER_TYPE_LOCATION();
	public final static native int get_FILTER_TYPE_ID();
	public final static native int get_FILTER_TYPE_ACL();
	public final static native int get_FILTER_TYPE_ACL_POSITION();
	public final static native int get_FILTER_TYPE_FILTER();
	public final static native int get_FILTER_TYPE_MASK();
	public final static native int get_FILTER_CONCAT_AND();
	public final static native int get_FILTER_CONCAT_OR();
	public final static native int get_FILTER_CONCAT_MASK();
	public final static native int get_FILTER_MODE_WILDCARD();
	public final static native int get_FILTER_MODE_NOT();
	public final static native long new_ParticleFilter(String jarg1);
	public final static native void delete_ParticleFilter(long jarg1);
	/**
	 * jarg2 is the filter type code and jarg3 the opaque address from SWIGTYPE_p_void, which is 0
	 * for null.
	 */
	public final static native void ParticleFilter_add(long jarg1, int jarg2, long jarg3);
	public final static native int ParticleFilter_apply(long jarg1, long jarg2);
	public final static native void ParticleFilter_describe(long jarg1);
	public final static native long ParticleFilter_toFilter(long jarg1);
	public final static native long new_ParticlePacket();
	public final static native void delete_ParticlePacket(long jarg1);
	public final static native void ParticlePacket_describe(long jarg1);
	/**
	 * jarg4 is the isbigendian flag from ParticlePacket.aclAdd, passed as an int.
	 */
	public final static native void ParticlePacket_aclAdd(long jarg1, String jarg2, short[] jarg3, int jarg4);
	public final static native void ParticlePacket_add(long jarg1, long jarg2, int jarg3);
	public final static native void ParticlePacket_parse(long jarg1, short[] jarg2);
	/**
	 * The packet's location and source id addresses are wrapped without ownership on the Java
	 * side.
	 */
	public final static native long ParticlePacket_getLocation(long jarg1);
	public final static native long ParticlePacket_getSrcId(long jarg1);
	public final static native short ParticlePacket_getSeq(long jarg1);
	public final static native short ParticlePacket_getAck(long jarg1);
	public final static native void ParticlePacket_setLocation(long jarg1, long jarg2);
	public final static native void ParticlePacket_setSrcId(long jarg1,long jarg2);
	public final static native void ParticlePacket_setSeq(long jarg1, short jarg2);
	/**
	 * firstAcl and nextAcl results are wrapped without ownership, while findFirstAcl and
	 * findNextAcl results are wrapped as owned.
	 */
	public final static native long ParticlePacket_firstAcl(long jarg1);
	public final static native long ParticlePacket_nextAcl(long jarg1, long jarg2);
	public final static native long ParticlePacket_findFirstAcl(long jarg1, String jarg2);
	public final static native long ParticlePacket_findNextAcl(long jarg1, long jarg2);
	/**
	 * The socket constructors take a device id alone or with a key and port, all as long.
	 */
	public final static native long new_ParticleSocket__SWIG_0(long jarg1);
	public final static native long new_ParticleSocket__SWIG_1(long jarg1, long jarg2, long jarg3);
	public final static native void delete_ParticleSocket(long jarg1);
	/**
	 * close leaves the native object allocated; delete_ParticleSocket is what
	 * ParticleSocket.delete uses to free it.
	 */
	public final static native void ParticleSocket_close(long jarg1);
	public final static native void ParticleSocket_describe(long jarg1);
	public final static native void ParticleSocket_setIpDest(long jarg1, String jarg2);
	public final static native void ParticleSocket_setIpSrcAll(long jarg1);
	public final static native void ParticleSocket_setIpSrc(long jarg1, String jarg2);
	public final static native void ParticleSocket_setId(long jarg1, long jarg2);
	public final static native void ParticleSocket_setLoc(long jarg1, long jarg2);
	/**
	 * The blocking and auto-acknowledge flags are plain ints.
	 */
	public final static native void ParticleSocket_setBlocking(long jarg1, int jarg2);
	public final static native void ParticleSocket_setAutoAck(long jarg1, int jarg2);
	public final static native void ParticleSocket_setRetry(long jarg1, short jarg2, long jarg3);
	public final static native void ParticleSocket_setRecvOption(long jarg1, int jarg2);
	/**
	 * receive and receiveFiltered return packet addresses or 0, which ParticleSocket maps to null.
	 */
	public final static native long ParticleSocket_receive(long jarg1, long jarg2);
	public final static native long ParticleSocket_receiveFiltered(long jarg1, long jarg2, long jarg3);
	public final static native int ParticleSocket_receiveRaw(long jarg1, String jarg2, long jarg3);
	public final static native void ParticleSocket_send(long jarg1, long jarg2);
	public final static native void ParticleSocket_sendAddressed(long jarg1, long jarg2, long jarg3);
	/**
	 * The arguments are the socket, the confirm socket, the packet and the id, in that order.
	 */
	public final static native void ParticleSocket_sendAcked(long jarg1, long jarg2, long jarg3, long jarg4);
	public final static native void ParticleSocket_sendRaw(long jarg1, short[] jarg2);
	public final static native void ParticleSocket_setFragOption(long jarg1, int jarg2);
	/**
	 * jarg5 is the type string given to ParticleSocket.sendFile.
	 */
	public final static native void ParticleSocket_sendFile(long jarg1, long jarg2, short[] jarg3, long jarg4, String jarg5);
	/**
	 * Called from ParticleTuple.delete only when that wrapper owns the address.
	 */
	public final static native void delete_ParticleTuple(long jarg1);
	public final static native long new_ParticleTuple__SWIG_0(String jarg1);
	/**
	 * jarg3 is the int endianness flag from the data-taking ParticleTuple constructor.
	 */
	public final static native long new_ParticleTuple__SWIG_1(String jarg1, short[] jarg2, int jarg3);
	/**
	 * jarg2 is the length and jarg3 the willBeFreed flag, both passed straight from Java.
	 */
	public final static native long new_ParticleTuple__SWIG_2(String jarg1, long jarg2, int jarg3);
	public final static native int ParticleTuple_length(long jarg1);
	/**
	 * Returns 0 for equal tuples, the value ParticleTuple.equals tests for.
	 */
	public final static native int ParticleTuple_tuple_equals(long jarg1, long jarg2);
	public final static native short ParticleTuple_getAclByte(long jarg1, int jarg2);
	/**
	 * The value jarg2 comes before the position jarg3.
	 */
	public final static native void ParticleTuple_setAclByte(long jarg1, short jarg2, int jarg3);
	public final static native String ParticleTuple_getAclType(long jarg1);
	public final static native short[] ParticleTuple_toArray(long jarg1);
	public final static native long ParticleTuple_toFilter(long jarg1);
	public final static native String ParticleTuple_toString(long jarg1);
}
