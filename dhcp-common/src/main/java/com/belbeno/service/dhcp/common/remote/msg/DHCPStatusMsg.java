/*
 * Declares an empty message class with no fields or methods.
 */
package com.belbeno.service.dhcp.common.remote.msg;

public class DHCPStatusMsg {
}
