package com.galriren.mz.pay.bank;

/**
 * BanKaTwo's name for the card-application page; the same screen as BanKaView2.
 */
public class BanKaView extends BanKaView2 {
}
