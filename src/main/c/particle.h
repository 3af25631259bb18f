/* The native side of edu.zendalix.particles.libParticle: what particle.c and socket.c share. */
#ifndef PARTICLE_H
#define PARTICLE_H

#include <stdint.h>
#include "edu_zendalix_particles_libParticle_libparticleJNI.h"

#define J(name) Java_edu_zendalix_particles_libParticle_libparticleJNI_##name
#define PTR(p) ((void *)(intptr_t)(p))
#define JPTR(p) ((jlong)(intptr_t)(p))

#define NPE "java/lang/NullPointerException"
#define IAE "java/lang/IllegalArgumentException"

#define ID_LEN 8
#define LOC_LEN 44
#define MAX_DGRAM 65507

typedef struct { unsigned char b[ID_LEN]; } SrcId;
typedef struct { unsigned char b[LOC_LEN]; } Location;

typedef struct Tuple {
  char *type;
  int len;
  unsigned char *data;
  int pos;  /* index in the packet it stands in or was copied from; -1 when made on its own */
  struct Tuple *next;
} Tuple;

#define PKT_ACK_REQ 1
#define PKT_IS_ACK 2

typedef struct {
  Location loc;
  SrcId id;
  SrcId dst;  /* all zero: addressed to no one */
  unsigned short seq, ack;
  unsigned char flags;
  Tuple *first;
} Packet;

typedef struct Filter Filter;

void *throw_ex(JNIEnv *env, const char *cls, const char *msg);
void *need(JNIEnv *env, jlong ptr);
unsigned char *get_bytes(JNIEnv *env, jshortArray arr, int lo, int *n);
int is_zero(const SrcId *id);
char *dotted(const unsigned char *b, int n, char sep);
char *type_dup(JNIEnv *env, jstring type);

Tuple *tuple_new(char *type, const unsigned char *data, int len);
Packet *packet_new(void);
void packet_clear(Packet *p);
void packet_append(Packet *p, Tuple *t);
int packet_write(const Packet *p, unsigned char *buf);
const char *packet_read(Packet *p, const unsigned char *b, int n);
void packet_print(const Packet *p);
int filter_apply(const Filter *f, const Packet *p);

#endif
