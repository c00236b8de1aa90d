/*
 * Named machine states, each carrying the integer code that SetState matches incoming status
 * values against.
 */
package com.evlarex.uvcmachinecontroller.status

enum class WorkStatus(val value: Int) {
    CONNECTING(-3),
    LOADING(-2),
    NOT_CONNECTED(-1),
    IDLE(0),
    TIMER(6),
    WARNING(1),
    SERIOUS_WARNING(2),
    DISINFECTION(3),
    PAUSE(4),
    TESTING(5);
}
