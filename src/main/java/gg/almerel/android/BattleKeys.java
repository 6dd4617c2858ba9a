/*
 * Receives key presses, releases and a full reset as key bit flags.
 */
package gg.almerel.android;

interface BattleKeys {
  void down(int key);

  void up(int key);

  void clear();
}
