/*
 * Supplies an array of float degrees for a position and a half-separation angle.
 */
package com.evnoto.paykwik.setellite_meu;

public interface IDegreeProvider {
    float[] getDegrees(int pos, float halfSeparationDegrees);
}
