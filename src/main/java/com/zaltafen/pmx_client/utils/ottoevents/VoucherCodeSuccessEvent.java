package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * Posted when a voucher code was accepted.
 */
public class VoucherCodeSuccessEvent {
}
