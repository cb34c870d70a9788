/*
 * Declares a board screen that adds nothing to JewelBoard's behaviour.
 */
package com.torvetec.jewels.free.board;

public final class CascadeScreen extends JewelBoard {

}
