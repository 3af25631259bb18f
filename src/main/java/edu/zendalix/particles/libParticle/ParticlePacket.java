/*
 * Wraps a native packet that starts empty and is filled by parse, aclAdd, add and the setters,
 * then read through the getters and ACL iteration. The wrappers returned for the location, the
 * source id and the ACL tuples point at native memory, but whether they own it differs by method,
 * so check swigCMemOwn before calling delete on them.
 */
package edu.zendalix.particles.libParticle;

public class ParticlePacket {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ParticlePacket(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ParticlePacket obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public void delete() {
    if (swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      libparticleJNI.delete_ParticlePacket(swigCPtr);
    }
    swigCPtr = 0;
  }

  /**
   * Unlike the other wrappers there is no address-0 constructor, and an instance made here starts
   * by allocating a native packet that it owns.
   */
  public ParticlePacket() {
    this(libparticleJNI.new_ParticlePacket(), true);
  }

  public void describe() {
    libparticleJNI.ParticlePacket_describe(swigCPtr);
  }

  public void aclAdd(String name, short[] value, int isbigendian) {
    libparticleJNI.ParticlePacket_aclAdd(swigCPtr, name, value, isbigendian);
  }

  public void add(ParticleTuple tuple, int isbigendian) {
    libparticleJNI.ParticlePacket_add(swigCPtr, ParticleTuple.getCPtr(tuple), isbigendian);
  }

	public void parse(short[] data) {
		libparticleJNI.ParticlePacket_parse(swigCPtr, data);
	}

  public ParticleLocation getLocation() {
    long cPtr = libparticleJNI.ParticlePacket_getLocation(swigCPtr);
    return (cPtr == 0) ? null : new ParticleLocation(cPtr, false);
  }

  public ParticleSrcId getSrcId() {
    long cPtr = libparticleJNI.ParticlePacket_getSrcId(swigCPtr);
    return (cPtr == 0) ? null : new ParticleSrcId(cPtr, false);
  }

  public short getSeq() {
    return libparticleJNI.ParticlePacket_getSeq(swigCPtr);
  }

  public short getAck() {
    return libparticleJNI.ParticlePacket_getAck(swigCPtr);
  }

  /**
   * A null location is passed as address 0 by getCPtr.
   */
  public void setLocation(ParticleLocation loc) {
    libparticleJNI.ParticlePacket_setLocation(swigCPtr, ParticleLocation.getCPtr(loc));
  }

  public void setSrcId(ParticleSrcId id) {
    libparticleJNI.ParticlePacket_setSrcId(swigCPtr, ParticleSrcId.getCPtr(id));
  }

  public void setSeq(short val) {
    libparticleJNI.ParticlePacket_setSeq(swigCPtr, val);
  }

  /**
   * To walk all ACL tuples, start here and pass each result to nextAcl until it returns null;
   * these wrappers don't own their tuples.
   */
  public ParticleTuple firstAcl() {
    long cPtr = libparticleJNI.ParticlePacket_firstAcl(swigCPtr);
    return (cPtr == 0) ? null : new ParticleTuple(cPtr, false);
  }

  public ParticleTuple nextAcl(ParticleTuple current) {
    long cPtr = libparticleJNI.ParticlePacket_nextAcl(swigCPtr, ParticleTuple.getCPtr(current));
    return (cPtr == 0) ? null : new ParticleTuple(cPtr, false);
  }

  /**
   * Unlike firstAcl, the returned wrapper owns its address, so delete or finalization frees the
   * native tuple.
   */
  public ParticleTuple findFirstAcl(String name) {
    long cPtr = libparticleJNI.ParticlePacket_findFirstAcl(swigCPtr, name);
    return (cPtr == 0) ? null : new ParticleTuple(cPtr, true);
  }

  public ParticleTuple findNextAcl(ParticleTuple current) {
    long cPtr = libparticleJNI.ParticlePacket_findNextAcl(swigCPtr, ParticleTuple.getCPtr(current));
    return (cPtr == 0) ? null : new ParticleTuple(cPtr, true);
  }

}
