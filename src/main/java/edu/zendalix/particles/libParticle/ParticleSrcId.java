/*
 * Wraps a native source id made from a short array or from text, with equals, hashCode and
 * toString all answered by native calls. Instances from ParticlePacket.getSrcId own nothing, while
 * those from the public constructors free their native id on delete.
 */
package edu.zendalix.particles.libParticle;

public class ParticleSrcId {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ParticleSrcId(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ParticleSrcId obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected ParticleSrcId() {
    this(0, false);
  }

  protected void finalize() {
    delete();
  }

  public void delete() {
    if (swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      libparticleJNI.delete_ParticleSrcId(swigCPtr);
    }
    swigCPtr = 0;
  }

  /**
   * Any non-null ParticleSrcId is compared by id_equals. A result of 0 means equal and every other
   * value means unequal, so 1 and -1 both yield false.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof ParticleSrcId) {
      // 0 is true in C...
      if (id_equals((ParticleSrcId) obj) == 0) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  public ParticleSrcId(short[] id) {
    this(libparticleJNI.new_ParticleSrcId__SWIG_0(id), true);
  }

  public ParticleSrcId(String text) {
    this(libparticleJNI.new_ParticleSrcId__SWIG_1(text), true);
  }

  public SWIGTYPE_p_void toFilter() {
    long cPtr = libparticleJNI.ParticleSrcId_toFilter(swigCPtr);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public short[] toArray() {
    return libparticleJNI.ParticleSrcId_toArray(swigCPtr);
  }

  public int id_equals(ParticleSrcId other) {
    return libparticleJNI.ParticleSrcId_id_equals(swigCPtr, ParticleSrcId.getCPtr(other));
  }

  public int hashCode() {
    return libparticleJNI.ParticleSrcId_hashCode(swigCPtr);
  }

  public String toString() {
    return libparticleJNI.ParticleSrcId_toString(swigCPtr);
  }

}
