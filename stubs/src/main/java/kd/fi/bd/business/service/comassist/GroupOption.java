/*
 * Stand-in for the finance base-data module (kd.fi.bd): which assists a common-assist group is
 * asked for; COMMON is the books' common assists (comassist1, comassist2, ...).
 */
package kd.fi.bd.business.service.comassist;

public enum GroupOption {
    COMMON
}
