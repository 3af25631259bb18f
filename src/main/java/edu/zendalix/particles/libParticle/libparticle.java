/*
 * Empty public class that declares no fields or methods.
 */
package edu.zendalix.particles.libParticle;

public class libparticle {

}
