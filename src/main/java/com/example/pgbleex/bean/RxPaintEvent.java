/*
 * The three phases of a pen sample: pressed down, moving, lifted up.
 */
package com.example.pgbleex.bean;

public enum RxPaintEvent {
    ACTION_DOWN,
    ACTION_MOVE,
    ACTION_UP
}
