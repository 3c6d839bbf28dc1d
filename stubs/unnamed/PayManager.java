package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing service, which is not rebuilt here. It sends no message and
 * always answers unpaid: start reports the SMS counts the price needs, confirm ends in "payment
 * failed" (-1) and cancel in "cancelled" (0). The result arrives on a thread of its own, as the
 * service's answer would.
 */
public final class PayManager {
    /** 每条短信的信息费，元 */
    private static final int CHARGE_PER_SMS = 1;
    private PayScreen listener;
    private int price;
    private int status;

    private PayManager() {
    }

    public static PayManager create(MIDlet midlet) {
        return new PayManager();
    }

    public void setListener(PayScreen screen) {
        listener = screen;
    }

    /** product id, price in yuan, paid status, "0" */
    public void setParams(String[] params) {
        price = Integer.parseInt(params[1]);
        status = Integer.parseInt(params[2]);
    }

    /** Reports the counts: charge per SMS, total, sent, current, left, status. */
    public void start() {
        int total = price / CHARGE_PER_SMS;
        listener.loadSmsInfo(new int[] {CHARGE_PER_SMS, total, 0, 1, total, status});
        listener.onPayProgress();
    }

    public void confirm() {
        answer(-1);
    }

    public void cancel() {
        answer(0);
    }

    private void answer(final int result) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Logger.println(e);
                }
                listener.setPayResult(result);
            }
        }.start();
    }
}
