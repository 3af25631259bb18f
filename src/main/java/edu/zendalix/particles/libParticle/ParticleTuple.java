/*
 * Wraps a native tuple that has a type string and a run of byte values. It is built empty from a
 * type, from a type plus data and an endianness flag, or from a type plus a length. Bytes are read
 * and written one position at a time or taken whole by toArray, which also drives hashCode, while
 * equals goes to native tuple_equals.
 */
package edu.zendalix.particles.libParticle;

public class ParticleTuple {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ParticleTuple(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ParticleTuple obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected ParticleTuple() {
    this(0, false);
  }

  protected void finalize() {
    delete();
  }

  public void delete() {
    if (swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      libparticleJNI.delete_ParticleTuple(swigCPtr);
    }
    swigCPtr = 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof ParticleTuple) {
      // tuple_equals returns 0 for equal tuples.
      // 0 is true in C...
      if (tuple_equals((ParticleTuple) obj) == 0) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  /** Equal tuples hold equal bytes, so they hash alike. */
  @Override
  public int hashCode() {
    // Arrays.hashCode starts at 1 and folds in each element as 31 * result + value, so {1, 2}
    // gives 31 * 32 + 2 = 994, and a null array gives 0.
    return java.util.Arrays.hashCode(toArray());
  }

  public ParticleTuple(String type) {
    this(libparticleJNI.new_ParticleTuple__SWIG_0(type), true);
  }

  public ParticleTuple(String type, short[] data, int isbigendian) {
    this(libparticleJNI.new_ParticleTuple__SWIG_1(type, data, isbigendian), true);
  }

  /**
   * The tuple holds length zero bytes, and willBeFreed is passed through as a C flag.
   */
  public ParticleTuple(String type, long length, int willBeFreed) {
    this(libparticleJNI.new_ParticleTuple__SWIG_2(type, length, willBeFreed), true);
  }

  public int length() {
    return libparticleJNI.ParticleTuple_length(swigCPtr);
  }

  public int tuple_equals(ParticleTuple other) {
    return libparticleJNI.ParticleTuple_tuple_equals(swigCPtr, ParticleTuple.getCPtr(other));
  }

  /**
   * pos is passed to native code unchecked; setAclByte takes the value before the position.
   */
  public short getAclByte(int pos) {
    return libparticleJNI.ParticleTuple_getAclByte(swigCPtr, pos);
  }

  public void setAclByte(short c, int pos) {
    libparticleJNI.ParticleTuple_setAclByte(swigCPtr, c, pos);
  }

  public String getAclType() {
    return libparticleJNI.ParticleTuple_getAclType(swigCPtr);
  }

  public short[] toArray() {
    return libparticleJNI.ParticleTuple_toArray(swigCPtr);
  }

  /**
   * A native address of 0 comes back as null, and the pointer owns nothing.
   */
  public SWIGTYPE_p_void toFilter() {
    long cPtr = libparticleJNI.ParticleTuple_toFilter(swigCPtr);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public String toString() {
    return libparticleJNI.ParticleTuple_toString(swigCPtr);
  }

}
