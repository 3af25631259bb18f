/* Source ids, locations, tuples, packets and filters for libparticleJNI. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "particle.h"

void *throw_ex(JNIEnv *env, const char *cls, const char *msg) {
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
  return NULL;
}

void *need(JNIEnv *env, jlong ptr) {
  return ptr ? PTR(ptr) : throw_ex(env, NPE, "null object");
}

/* A malloc'ed copy of the array's values, each lo..255; NULL with an exception otherwise. */
unsigned char *get_bytes(JNIEnv *env, jshortArray arr, int lo, int *n) {
  unsigned char *b;
  jshort *s;
  int i;
  if (!arr) return throw_ex(env, NPE, "null array");
  *n = (*env)->GetArrayLength(env, arr);
  b = malloc(*n + 1);
  s = (*env)->GetShortArrayElements(env, arr, NULL);
  for (i = 0; i < *n && s[i] >= lo && s[i] <= 255; i++) b[i] = (unsigned char)s[i];
  (*env)->ReleaseShortArrayElements(env, arr, s, JNI_ABORT);
  if (i < *n) {
    free(b);
    return throw_ex(env, IAE, lo < 0 ? "a value is outside -128..255" : "a value is outside 0..255");
  }
  return b;
}

static jshortArray to_shorts(JNIEnv *env, const unsigned char *b, int n) {
  jshortArray arr = (*env)->NewShortArray(env, n);
  jshort *v = malloc((n + 1) * sizeof *v);
  int i;
  for (i = 0; i < n; i++) v[i] = b[i];
  if (arr) (*env)->SetShortArrayRegion(env, arr, 0, n, v);
  free(v);
  return arr;
}

int is_zero(const SrcId *id) {
  static const SrcId zero;
  return memcmp(id, &zero, ID_LEN) == 0;
}

/* The bytes as decimals joined by sep, malloc'ed. */
char *dotted(const unsigned char *b, int n, char sep) {
  char *s = malloc(4 * n + 1), *o = s;
  int i;
  *s = 0;
  for (i = 0; i < n; i++) {
    if (i) *o++ = sep;
    o += sprintf(o, "%u", b[i]);
  }
  return s;
}

static jstring dotted_string(JNIEnv *env, const unsigned char *b, int n, char sep) {
  char *s = dotted(b, n, sep);
  jstring r = (*env)->NewStringUTF(env, s);
  free(s);
  return r;
}

/* Ids and locations are n bytes, from the first n values of an array or from n dotted numbers. */
static jlong fixed_from_shorts(JNIEnv *env, jshortArray arr, int n) {
  jshort s[LOC_LEN];
  unsigned char *b;
  int i;
  if (!arr) return JPTR(throw_ex(env, NPE, "null array"));
  if ((*env)->GetArrayLength(env, arr) < n) return JPTR(throw_ex(env, IAE, "too few values"));
  (*env)->GetShortArrayRegion(env, arr, 0, n, s);
  b = malloc(n);
  for (i = 0; i < n; i++) {
    if (s[i] < 0 || s[i] > 255) {
      free(b);
      return JPTR(throw_ex(env, IAE, "a value is outside 0..255"));
    }
    b[i] = (unsigned char)s[i];
  }
  return JPTR(b);
}

static jlong fixed_from_string(JNIEnv *env, jstring text, int n) {
  const char *s, *p;
  unsigned char *b;
  int i, ok = 1;
  if (!text) return JPTR(throw_ex(env, NPE, "null text"));
  p = s = (*env)->GetStringUTFChars(env, text, NULL);
  b = malloc(n);
  for (i = 0; ok && i < n; i++) {
    int v = 0, digits = 0;
    while (*p >= '0' && *p <= '9' && digits < 4) v = v * 10 + (*p++ - '0'), digits++;
    ok = digits > 0 && v <= 255 && *p == (i < n - 1 ? '.' : '\0');
    b[i] = (unsigned char)v;
    if (*p) p++;
  }
  (*env)->ReleaseStringUTFChars(env, text, s);
  if (!ok) {
    free(b);
    return JPTR(throw_ex(env, IAE, "expected dotted numbers 0..255, exactly as many as the type holds"));
  }
  return JPTR(b);
}

JNIEXPORT jlong JNICALL J(new_1ParticleSrcId_1_1SWIG_10)(JNIEnv *env, jclass c, jshortArray a) {
  return fixed_from_shorts(env, a, ID_LEN);
}

JNIEXPORT jlong JNICALL J(new_1ParticleSrcId_1_1SWIG_11)(JNIEnv *env, jclass c, jstring s) {
  return fixed_from_string(env, s, ID_LEN);
}

JNIEXPORT void JNICALL J(delete_1ParticleSrcId)(JNIEnv *env, jclass c, jlong p) {
  free(PTR(p));
}

JNIEXPORT jlong JNICALL J(ParticleSrcId_1toFilter)(JNIEnv *env, jclass c, jlong p) {
  return JPTR(need(env, p));
}

JNIEXPORT jshortArray JNICALL J(ParticleSrcId_1toArray)(JNIEnv *env, jclass c, jlong p) {
  SrcId *id = need(env, p);
  return id ? to_shorts(env, id->b, ID_LEN) : NULL;
}

JNIEXPORT jint JNICALL J(ParticleSrcId_1id_1equals)(JNIEnv *env, jclass c, jlong a, jlong b) {
  SrcId *x = need(env, a), *y = x ? need(env, b) : NULL;
  return y ? memcmp(x, y, ID_LEN) != 0 : 1;
}

JNIEXPORT jint JNICALL J(ParticleSrcId_1hashCode)(JNIEnv *env, jclass c, jlong p) {
  SrcId *id = need(env, p);
  jint h = 0;
  int i;
  for (i = 0; id && i < ID_LEN; i++) h = 31 * h + id->b[i];
  return h;
}

JNIEXPORT jstring JNICALL J(ParticleSrcId_1toString)(JNIEnv *env, jclass c, jlong p) {
  SrcId *id = need(env, p);
  return id ? dotted_string(env, id->b, ID_LEN, '.') : NULL;
}

/*
 * The 44 bytes of a location:
 *   0..3    the root
 *   4..35   the nodes of levels 1 to 4, 8 bytes each
 *   36..41  x, y and z, each a signed 16-bit big-endian number, read plus 30000, 1000 and 2800
 *   42      the deviation, unsigned, read plus 178
 *   43      reserved
 */
JNIEXPORT jlong JNICALL J(new_1ParticleLocation_1_1SWIG_10)(JNIEnv *env, jclass c, jshortArray a) {
  return fixed_from_shorts(env, a, LOC_LEN);
}

JNIEXPORT jlong JNICALL J(new_1ParticleLocation_1_1SWIG_11)(JNIEnv *env, jclass c, jstring s) {
  return fixed_from_string(env, s, LOC_LEN);
}

JNIEXPORT void JNICALL J(delete_1ParticleLocation)(JNIEnv *env, jclass c, jlong p) {
  free(PTR(p));
}

JNIEXPORT jlong JNICALL J(ParticleLocation_1toFilter)(JNIEnv *env, jclass c, jlong p) {
  return JPTR(need(env, p));
}

JNIEXPORT jshortArray JNICALL J(ParticleLocation_1toArray)(JNIEnv *env, jclass c, jlong p) {
  Location *l = need(env, p);
  return l ? to_shorts(env, l->b, LOC_LEN) : NULL;
}

JNIEXPORT jstring JNICALL J(ParticleLocation_1toString)(JNIEnv *env, jclass c, jlong p) {
  Location *l = need(env, p);
  return l ? dotted_string(env, l->b, LOC_LEN, '.') : NULL;
}

JNIEXPORT jshortArray JNICALL J(ParticleLocation_1getRoot)(JNIEnv *env, jclass c, jlong p) {
  Location *l = need(env, p);
  return l ? to_shorts(env, l->b, 4) : NULL;
}

JNIEXPORT jstring JNICALL J(ParticleLocation_1getNode)(JNIEnv *env, jclass c, jlong p, jint depth) {
  Location *l = need(env, p);
  if (l && (depth < 1 || depth > 4)) return throw_ex(env, IAE, "depth is 1..4");
  return l ? dotted_string(env, l->b + 4 + 8 * (depth - 1), 8, '.') : NULL;
}

static jint coordinate(JNIEnv *env, jlong p, int at, int offset) {
  Location *l = need(env, p);
  return l ? (int16_t)(l->b[at] << 8 | l->b[at + 1]) + offset : 0;
}

JNIEXPORT jint JNICALL J(ParticleLocation_1getX)(JNIEnv *env, jclass c, jlong p) {
  return coordinate(env, p, 36, 30000);
}

JNIEXPORT jint JNICALL J(ParticleLocation_1getY)(JNIEnv *env, jclass c, jlong p) {
  return coordinate(env, p, 38, 1000);
}

JNIEXPORT jint JNICALL J(ParticleLocation_1getZ)(JNIEnv *env, jclass c, jlong p) {
  return coordinate(env, p, 40, 2800);
}

JNIEXPORT jshort JNICALL J(ParticleLocation_1getDeviation)(JNIEnv *env, jclass c, jlong p) {
  Location *l = need(env, p);
  return l ? l->b[42] + 178 : 0;
}

/* Tuples. tuple_new takes the malloc'ed type; data NULL gives len zero bytes. */
Tuple *tuple_new(char *type, const unsigned char *data, int len) {
  Tuple *t = calloc(1, sizeof *t);
  t->type = type;
  t->len = len;
  t->data = calloc(len + 1, 1);
  if (data) memcpy(t->data, data, len);
  t->pos = -1;
  return t;
}

static Tuple *tuple_copy(const Tuple *t) {
  Tuple *c = tuple_new(strdup(t->type), t->data, t->len);
  c->pos = t->pos;
  return c;
}

static void tuple_free(Tuple *t) {
  free(t->type);
  free(t->data);
  free(t);
}

static void reverse(unsigned char *b, int n) {
  int i;
  for (i = 0; i < n / 2; i++) {
    unsigned char x = b[i];
    b[i] = b[n - 1 - i];
    b[n - 1 - i] = x;
  }
}

/* A malloc'ed copy of a tuple type: not empty, at most 255 bytes (its length takes one byte). */
char *type_dup(JNIEnv *env, jstring type) {
  const char *s;
  char *r = NULL;
  if (!type) return throw_ex(env, NPE, "null type");
  s = (*env)->GetStringUTFChars(env, type, NULL);
  if (!*s || strlen(s) > 255) throw_ex(env, IAE, "a type is 1..255 bytes");
  else r = strdup(s);
  (*env)->ReleaseStringUTFChars(env, type, s);
  return r;
}

static Tuple *tuple_from(JNIEnv *env, jstring type, jshortArray data, jint isbigendian) {
  int n;
  char *t = type_dup(env, type);
  unsigned char *b = t ? get_bytes(env, data, -128, &n) : NULL;
  Tuple *r = NULL;
  if (b && n > 0xFFFF) throw_ex(env, IAE, "a tuple holds at most 65535 bytes");
  else if (b) {
    if (isbigendian) reverse(b, n);
    r = tuple_new(t, b, n);
    t = NULL;
  }
  free(t);
  free(b);
  return r;
}

JNIEXPORT void JNICALL J(delete_1ParticleTuple)(JNIEnv *env, jclass c, jlong p) {
  if (p) tuple_free(PTR(p));
}

JNIEXPORT jlong JNICALL J(new_1ParticleTuple_1_1SWIG_10)(JNIEnv *env, jclass c, jstring type) {
  char *t = type_dup(env, type);
  return t ? JPTR(tuple_new(t, NULL, 0)) : 0;
}

JNIEXPORT jlong JNICALL J(new_1ParticleTuple_1_1SWIG_11)(JNIEnv *env, jclass c, jstring type, jshortArray data, jint big) {
  return JPTR(tuple_from(env, type, data, big));
}

JNIEXPORT jlong JNICALL J(new_1ParticleTuple_1_1SWIG_12)(JNIEnv *env, jclass c, jstring type, jlong len, jint willBeFreed) {
  char *t;
  if (len < 0 || len > 0xFFFF) return JPTR(throw_ex(env, IAE, "a tuple holds 0..65535 bytes"));
  t = type_dup(env, type);
  return t ? JPTR(tuple_new(t, NULL, (int)len)) : 0;
}

JNIEXPORT jint JNICALL J(ParticleTuple_1length)(JNIEnv *env, jclass c, jlong p) {
  Tuple *t = need(env, p);
  return t ? t->len : 0;
}

static int tuple_differs(const Tuple *a, const Tuple *b) {
  return strcmp(a->type, b->type) || a->len != b->len || memcmp(a->data, b->data, a->len);
}

JNIEXPORT jint JNICALL J(ParticleTuple_1tuple_1equals)(JNIEnv *env, jclass c, jlong a, jlong b) {
  Tuple *x = need(env, a), *y = x ? need(env, b) : NULL;
  return y ? tuple_differs(x, y) : 1;
}

static Tuple *at(JNIEnv *env, jlong p, jint pos) {
  Tuple *t = need(env, p);
  if (t && (pos < 0 || pos >= t->len)) return throw_ex(env, "java/lang/IndexOutOfBoundsException", "position outside the tuple");
  return t;
}

JNIEXPORT jshort JNICALL J(ParticleTuple_1getAclByte)(JNIEnv *env, jclass c, jlong p, jint pos) {
  Tuple *t = at(env, p, pos);
  return t ? t->data[pos] : 0;
}

JNIEXPORT void JNICALL J(ParticleTuple_1setAclByte)(JNIEnv *env, jclass c, jlong p, jshort v, jint pos) {
  Tuple *t = at(env, p, pos);
  if (t && (v < -128 || v > 255)) throw_ex(env, IAE, "a value is outside -128..255");
  else if (t) t->data[pos] = (unsigned char)v;
}

JNIEXPORT jstring JNICALL J(ParticleTuple_1getAclType)(JNIEnv *env, jclass c, jlong p) {
  Tuple *t = need(env, p);
  return t ? (*env)->NewStringUTF(env, t->type) : NULL;
}

JNIEXPORT jshortArray JNICALL J(ParticleTuple_1toArray)(JNIEnv *env, jclass c, jlong p) {
  Tuple *t = need(env, p);
  return t ? to_shorts(env, t->data, t->len) : NULL;
}

JNIEXPORT jlong JNICALL J(ParticleTuple_1toFilter)(JNIEnv *env, jclass c, jlong p) {
  return JPTR(need(env, p));
}

JNIEXPORT jstring JNICALL J(ParticleTuple_1toString)(JNIEnv *env, jclass c, jlong p) {
  Tuple *t = need(env, p);
  return t ? dotted_string(env, t->data, t->len, ' ') : NULL;
}

/* Packets. */
Packet *packet_new(void) {
  return calloc(1, sizeof(Packet));
}

void packet_clear(Packet *p) {
  while (p->first) {
    Tuple *t = p->first;
    p->first = t->next;
    tuple_free(t);
  }
  memset(p, 0, sizeof *p);
}

void packet_append(Packet *p, Tuple *t) {
  Tuple **end = &p->first;
  t->pos = 0;
  for (; *end; end = &(*end)->next) t->pos++;
  t->next = NULL;
  *end = t;
}

static void put16(unsigned char *b, unsigned v) {
  b[0] = v >> 8;
  b[1] = v;
}

static unsigned get16(const unsigned char *b) {
  return b[0] << 8 | b[1];
}

/* Fletcher-16 */
static unsigned checksum(const unsigned char *b, int n) {
  unsigned s1 = 0, s2 = 0;
  while (n--) {
    s1 = (s1 + *b++) % 255;
    s2 = (s2 + s1) % 255;
  }
  return s2 << 8 | s1;
}

/*
 * The bytes of a packet, as a socket sends them and parse reads them:
 *   0..1    format mark 'P' 'K'
 *   2..45   location
 *   46..53  source id
 *   54..61  destination id, all zero when addressed to no one
 *   62..63  seq, big-endian
 *   64..65  ack: in an ack packet the seq it acknowledges, big-endian
 *   66      flags: 1 asks for an ack, 2 is an ack
 *   67..    the tuples, each: type length (1..255), the type's characters, data length
 *           (2 bytes, big-endian), the data bytes
 *   last 2  Fletcher-16 checksum of all bytes before it, big-endian
 */
#define HEADER 67

/* Writes the packet into buf, of MAX_DGRAM bytes; returns its length, -1 when it does not fit. */
int packet_write(const Packet *p, unsigned char *buf) {
  const Tuple *t;
  int n = HEADER;
  buf[0] = 'P';
  buf[1] = 'K';
  memcpy(buf + 2, p->loc.b, LOC_LEN);
  memcpy(buf + 46, p->id.b, ID_LEN);
  memcpy(buf + 54, p->dst.b, ID_LEN);
  put16(buf + 62, p->seq);
  put16(buf + 64, p->ack);
  buf[66] = p->flags;
  for (t = p->first; t; t = t->next) {
    int tl = strlen(t->type);
    if (n + 3 + tl + t->len + 2 > MAX_DGRAM) return -1;
    buf[n] = tl;
    memcpy(buf + n + 1, t->type, tl);
    put16(buf + n + 1 + tl, t->len);
    memcpy(buf + n + 3 + tl, t->data, t->len);
    n += 3 + tl + t->len;
  }
  put16(buf + n, checksum(buf, n));
  return n + 2;
}

/* Replaces p's content with the packet in b; returns NULL, or what is wrong and leaves p as it was. */
const char *packet_read(Packet *p, const unsigned char *b, int n) {
  Packet q;
  int i = HEADER;
  if (n < HEADER + 2) return "too short for a packet";
  if (b[0] != 'P' || b[1] != 'K') return "wrong format mark";
  if (get16(b + n - 2) != checksum(b, n - 2)) return "bad checksum";
  memset(&q, 0, sizeof q);
  memcpy(q.loc.b, b + 2, LOC_LEN);
  memcpy(q.id.b, b + 46, ID_LEN);
  memcpy(q.dst.b, b + 54, ID_LEN);
  q.seq = get16(b + 62);
  q.ack = get16(b + 64);
  q.flags = b[66];
  for (n -= 2; i < n;) {
    int tl = b[i], dl = i + 3 + tl <= n ? (int)get16(b + i + 1 + tl) : n;
    if (tl == 0 || i + 3 + tl + dl > n || memchr(b + i + 1, 0, tl)) {
      packet_clear(&q);
      return "a tuple overruns the packet";
    }
    packet_append(&q, tuple_new(strndup((const char *)b + i + 1, tl), b + i + 3 + tl, dl));
    i += 3 + tl + dl;
  }
  packet_clear(p);
  *p = q;
  return NULL;
}

void packet_print(const Packet *p) {
  const Tuple *t;
  char *id = dotted(p->id.b, ID_LEN, '.'), *dst = dotted(p->dst.b, ID_LEN, '.');
  char *loc = dotted(p->loc.b, LOC_LEN, '.');
  printf("packet id %s location %s to %s seq %u ack %u flags %u\n", id, loc, dst, p->seq, p->ack, p->flags);
  for (t = p->first; t; t = t->next) {
    char *s = dotted(t->data, t->len, ' ');
    printf("  %s: %s\n", t->type, s);
    free(s);
  }
  fflush(stdout);
  free(id);
  free(dst);
  free(loc);
}

JNIEXPORT jlong JNICALL J(new_1ParticlePacket)(JNIEnv *env, jclass c) {
  return JPTR(packet_new());
}

JNIEXPORT void JNICALL J(delete_1ParticlePacket)(JNIEnv *env, jclass c, jlong p) {
  if (p) packet_clear(PTR(p));
  free(PTR(p));
}

JNIEXPORT void JNICALL J(ParticlePacket_1describe)(JNIEnv *env, jclass c, jlong p) {
  if (need(env, p)) packet_print(PTR(p));
}

JNIEXPORT void JNICALL J(ParticlePacket_1aclAdd)(JNIEnv *env, jclass c, jlong p, jstring type, jshortArray data, jint big) {
  Tuple *t = need(env, p) ? tuple_from(env, type, data, big) : NULL;
  if (t) packet_append(PTR(p), t);
}

JNIEXPORT void JNICALL J(ParticlePacket_1add)(JNIEnv *env, jclass c, jlong p, jlong tuple, jint big) {
  Tuple *t = need(env, p) ? need(env, tuple) : NULL;
  if (!t) return;
  t = tuple_copy(t);
  if (big) reverse(t->data, t->len);
  packet_append(PTR(p), t);
}

JNIEXPORT void JNICALL J(ParticlePacket_1parse)(JNIEnv *env, jclass c, jlong p, jshortArray data) {
  int n;
  unsigned char *b = need(env, p) ? get_bytes(env, data, 0, &n) : NULL;
  const char *err = b ? packet_read(PTR(p), b, n) : NULL;
  if (err) throw_ex(env, IAE, err);
  free(b);
}

JNIEXPORT jlong JNICALL J(ParticlePacket_1getLocation)(JNIEnv *env, jclass c, jlong p) {
  Packet *k = need(env, p);
  return k ? JPTR(&k->loc) : 0;
}

JNIEXPORT jlong JNICALL J(ParticlePacket_1getSrcId)(JNIEnv *env, jclass c, jlong p) {
  Packet *k = need(env, p);
  return k ? JPTR(&k->id) : 0;
}

JNIEXPORT jshort JNICALL J(ParticlePacket_1getSeq)(JNIEnv *env, jclass c, jlong p) {
  Packet *k = need(env, p);
  return k ? (jshort)k->seq : 0;
}

JNIEXPORT jshort JNICALL J(ParticlePacket_1getAck)(JNIEnv *env, jclass c, jlong p) {
  Packet *k = need(env, p);
  return k ? (jshort)k->ack : 0;
}

JNIEXPORT void JNICALL J(ParticlePacket_1setLocation)(JNIEnv *env, jclass c, jlong p, jlong loc) {
  Location *l = need(env, p) ? need(env, loc) : NULL;
  if (l) ((Packet *)PTR(p))->loc = *l;
}

JNIEXPORT void JNICALL J(ParticlePacket_1setSrcId)(JNIEnv *env, jclass c, jlong p, jlong id) {
  SrcId *i = need(env, p) ? need(env, id) : NULL;
  if (i) ((Packet *)PTR(p))->id = *i;
}

JNIEXPORT void JNICALL J(ParticlePacket_1setSeq)(JNIEnv *env, jclass c, jlong p, jshort seq) {
  Packet *k = need(env, p);
  if (k) k->seq = (unsigned short)seq;
}

JNIEXPORT jlong JNICALL J(ParticlePacket_1firstAcl)(JNIEnv *env, jclass c, jlong p) {
  Packet *k = need(env, p);
  return k ? JPTR(k->first) : 0;
}

JNIEXPORT jlong JNICALL J(ParticlePacket_1nextAcl)(JNIEnv *env, jclass c, jlong p, jlong cur) {
  Packet *k = need(env, p);
  Tuple *t = k && need(env, cur) ? k->first : NULL;
  while (t && t != PTR(cur)) t = t->next;
  if (k && cur && !t) throw_ex(env, IAE, "the tuple is not one of this packet's");
  return t ? JPTR(t->next) : 0;
}

/* An owned copy of the first tuple of that type after position after, or 0. */
static jlong find_after(const Packet *k, const char *type, int after) {
  const Tuple *t;
  for (t = k->first; t; t = t->next)
    if (t->pos > after && strcmp(t->type, type) == 0) return JPTR(tuple_copy(t));
  return 0;
}

JNIEXPORT jlong JNICALL J(ParticlePacket_1findFirstAcl)(JNIEnv *env, jclass c, jlong p, jstring type) {
  char *t = need(env, p) ? type_dup(env, type) : NULL;
  jlong r = t ? find_after(PTR(p), t, -1) : 0;
  free(t);
  return r;
}

JNIEXPORT jlong JNICALL J(ParticlePacket_1findNextAcl)(JNIEnv *env, jclass c, jlong p, jlong cur) {
  Tuple *t = need(env, p) ? need(env, cur) : NULL;
  return t ? find_after(PTR(p), t->type, t->pos) : 0;
}

/* Filters. */
#define F_LOCATION 0x01
#define F_ID 0x02
#define F_ACL 0x04
/* ACL_POSITION: a tuple of the rule's type that holds the rule's bytes at their positions from its
   start; unlike ACL it may be longer. */
#define F_ACL_POSITION 0x08
#define F_FILTER 0x10
#define F_TYPE_MASK 0x1F
#define F_AND 0x20
#define F_OR 0x40
#define F_CONCAT_MASK 0x60
#define F_WILDCARD 0x80
#define F_NOT 0x100

typedef struct Rule {
  int flags;
  void *value;  /* own copy: SrcId, Location, Tuple or Filter, by the type bit */
  struct Rule *next;
} Rule;

struct Filter {
  char *name;
  Rule *first;
};

static void *value_copy(int type, const void *v);

static Filter *filter_copy(const Filter *f) {
  Filter *c = calloc(1, sizeof *c);
  const Rule *r;
  Rule **end = &c->first;
  c->name = strdup(f->name);
  for (r = f->first; r; r = r->next, end = &(*end)->next) {
    *end = calloc(1, sizeof(Rule));
    (*end)->flags = r->flags;
    (*end)->value = value_copy(r->flags & F_TYPE_MASK, r->value);
  }
  return c;
}

static void *value_copy(int type, const void *v) {
  switch (type) {
  case F_LOCATION: return memcpy(malloc(LOC_LEN), v, LOC_LEN);
  case F_ID: return memcpy(malloc(ID_LEN), v, ID_LEN);
  case F_ACL: case F_ACL_POSITION: return tuple_copy(v);
  default: return filter_copy(v);
  }
}

static void filter_free(Filter *f) {
  while (f->first) {
    Rule *r = f->first;
    int type = r->flags & F_TYPE_MASK;
    f->first = r->next;
    if (type == F_ACL || type == F_ACL_POSITION) tuple_free(r->value);
    else if (type == F_FILTER) filter_free(r->value);
    else free(r->value);
    free(r);
  }
  free(f->name);
  free(f);
}

static int bytes_match(const unsigned char *rule, const unsigned char *have, int n, int wild) {
  int i;
  for (i = 0; i < n; i++)
    if (rule[i] != have[i] && !(wild && rule[i] == 0)) return 0;
  return 1;
}

static int rule_matches(const Rule *r, const Packet *p) {
  int wild = r->flags & F_WILDCARD, type = r->flags & F_TYPE_MASK;
  const Tuple *v = r->value, *t;
  switch (type) {
  case F_LOCATION: return bytes_match(r->value, p->loc.b, LOC_LEN, wild);
  case F_ID: return bytes_match(r->value, p->id.b, ID_LEN, wild);
  case F_FILTER: return filter_apply(r->value, p);
  }
  for (t = p->first; t; t = t->next)
    if (strcmp(t->type, v->type) == 0 && (type == F_ACL ? t->len == v->len : t->len >= v->len)
        && bytes_match(v->data, t->data, v->len, wild)) return 1;
  return 0;
}

/* Rules in the order added, each combined with the result so far by its CONCAT bit. */
int filter_apply(const Filter *f, const Packet *p) {
  const Rule *r;
  int res = 1;
  for (r = f->first; r; r = r->next) {
    int m = rule_matches(r, p) ^ !!(r->flags & F_NOT);
    res = r == f->first ? m : (r->flags & F_OR) ? res || m : res && m;
  }
  return res;
}

static void filter_print(const Filter *f, int indent) {
  static const char *types[] = {"LOCATION", "ID", "ACL", "ACL_POSITION", "FILTER"};
  const Rule *r;
  printf("%*sfilter %s\n", indent, "", f->name);
  for (r = f->first; r; r = r->next) {
    int type = r->flags & F_TYPE_MASK, i = 0;
    char *v = NULL;
    while (type >> (i + 1)) i++;
    if (type == F_LOCATION) v = dotted(r->value, LOC_LEN, '.');
    else if (type == F_ID) v = dotted(r->value, ID_LEN, '.');
    printf("%*s  %s%s%s %s", indent, "", r->flags & F_OR ? "OR" : "AND", r->flags & F_NOT ? " NOT" : "",
           r->flags & F_WILDCARD ? " WILDCARD" : "", types[i]);
    if (type == F_ACL || type == F_ACL_POSITION) {
      const Tuple *t = r->value;
      v = dotted(t->data, t->len, ' ');
      printf(" %s:", t->type);
    }
    if (v) printf(" %s\n", v);
    else {
      printf("\n");
      filter_print(r->value, indent + 4);
    }
    free(v);
  }
  fflush(stdout);
}

JNIEXPORT jint JNICALL J(get_1FILTER_1TYPE_1LOCATION)(JNIEnv *env, jclass c) { return F_LOCATION; }
JNIEXPORT jint JNICALL J(get_1FILTER_1TYPE_1ID)(JNIEnv *env, jclass c) { return F_ID; }
JNIEXPORT jint JNICALL J(get_1FILTER_1TYPE_1ACL)(JNIEnv *env, jclass c) { return F_ACL; }
JNIEXPORT jint JNICALL J(get_1FILTER_1TYPE_1ACL_1POSITION)(JNIEnv *env, jclass c) { return F_ACL_POSITION; }
JNIEXPORT jint JNICALL J(get_1FILTER_1TYPE_1FILTER)(JNIEnv *env, jclass c) { return F_FILTER; }
JNIEXPORT jint JNICALL J(get_1FILTER_1TYPE_1MASK)(JNIEnv *env, jclass c) { return F_TYPE_MASK; }
JNIEXPORT jint JNICALL J(get_1FILTER_1CONCAT_1AND)(JNIEnv *env, jclass c) { return F_AND; }
JNIEXPORT jint JNICALL J(get_1FILTER_1CONCAT_1OR)(JNIEnv *env, jclass c) { return F_OR; }
JNIEXPORT jint JNICALL J(get_1FILTER_1CONCAT_1MASK)(JNIEnv *env, jclass c) { return F_CONCAT_MASK; }
JNIEXPORT jint JNICALL J(get_1FILTER_1MODE_1WILDCARD)(JNIEnv *env, jclass c) { return F_WILDCARD; }
JNIEXPORT jint JNICALL J(get_1FILTER_1MODE_1NOT)(JNIEnv *env, jclass c) { return F_NOT; }

JNIEXPORT jlong JNICALL J(new_1ParticleFilter)(JNIEnv *env, jclass c, jstring text) {
  Filter *f;
  const char *s;
  if (!text) return JPTR(throw_ex(env, NPE, "null name"));
  s = (*env)->GetStringUTFChars(env, text, NULL);
  f = calloc(1, sizeof *f);
  f->name = strdup(s);
  (*env)->ReleaseStringUTFChars(env, text, s);
  return JPTR(f);
}

JNIEXPORT void JNICALL J(delete_1ParticleFilter)(JNIEnv *env, jclass c, jlong p) {
  if (p) filter_free(PTR(p));
}

JNIEXPORT void JNICALL J(ParticleFilter_1add)(JNIEnv *env, jclass c, jlong p, jint flags, jlong value) {
  Filter *f = need(env, p);
  int type = flags & F_TYPE_MASK;
  Rule *r, **end;
  if (!f || !need(env, value)) return;
  if ((type & (type - 1)) || !type || (flags & F_CONCAT_MASK) == F_CONCAT_MASK) {
    throw_ex(env, IAE, "flags need one TYPE_ bit and at most one CONCAT_ bit");
    return;
  }
  r = calloc(1, sizeof *r);
  r->flags = flags;
  r->value = value_copy(type, PTR(value));
  for (end = &f->first; *end; end = &(*end)->next) {}
  *end = r;
}

JNIEXPORT jint JNICALL J(ParticleFilter_1apply)(JNIEnv *env, jclass c, jlong f, jlong p) {
  return need(env, f) && need(env, p) ? filter_apply(PTR(f), PTR(p)) : 0;
}

JNIEXPORT void JNICALL J(ParticleFilter_1describe)(JNIEnv *env, jclass c, jlong p) {
  if (need(env, p)) filter_print(PTR(p), 0);
}

JNIEXPORT jlong JNICALL J(ParticleFilter_1toFilter)(JNIEnv *env, jclass c, jlong p) {
  return JPTR(need(env, p));
}
