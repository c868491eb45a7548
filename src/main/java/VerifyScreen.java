/*
 * Lets a player enter a purchased 12-character code, sends it to a payment server on a background
 * thread, and records success in a record store. commandAction handles the form's three commands.
 * "验证" calls startAuth, which stamps startTime and starts run; run calls sendRequest and, on a
 * result of 0, calls saveFlag and changes the game state. While that thread works, drawProgress
 * animates a bar from the shared static startTime and gives up after 20 seconds. loadFlag reads
 * the stored byte back so callers can check whether verification already succeeded.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 用户购买验证码后在此界面输入，
 * 验证通过了才能继续游戏。
 */
public final class VerifyScreen
        implements Runnable, CommandListener {
    /**
     * Static so that the static drawProgress can measure elapsed time from the last startAuth
     * call.
     */
    private static long startTime;
    public HttpConnection connection;
    /**
     * Stays -3 for an attempt unless a 200 response's integer is actually read.
     */
    private int resultCode;
    public Form form;
    public TextField codeField;
    public String requestBody;
    public String url;
    public String authCode;
    // 服务器响应的内容
    public String responseText = "";

    public VerifyScreen() {
        form = new Form("验证");
        // 验证码输入框
        codeField = new TextField("验证码", "", 12, TextField.ANY);
        // 把输入框加到Form中
        form.append(codeField);
        form.append("手机登录wap.gamepay.example,进入本游戏的“支付系统”中购买验证码，或者单击下面的“购买”菜单购买验证码，然后在这里输入并单击“验证”。验证成功后就可以畅玩游戏了。");
        // 添加命令
        form.addCommand(new Command("购买", Command.CANCEL, 1));
        form.addCommand(new Command("验证", Command.CANCEL, 1));
        form.addCommand(new Command("返回", Command.CANCEL, 1));
        // 设置监听器
        form.setCommandListener(this);
    }

    // 向服务器发送验证请求
    private void startAuth() {
        // Reset before each request so a value left from an earlier attempt cannot count as
        // success.
        resultCode = -3;
        startTime = System.currentTimeMillis();
        url = "http://spi.gamepay.example/spi/auth/auth1.jsp";

        requestBody = "uid=YOUR_UID&pwd=" + authCode + "&aid=YOUR_APP_ID&iss=YOUR_ISSUER";

        // The network call runs on its own thread so the UI keeps repainting through drawProgress
        // meanwhile.
        new Thread(this).start();
    }

    // 验证过程
    public final void run() {
        // 发送请求
        sendRequest(url, requestBody);
        // Only a server result of exactly 0 is saved and advances the game; any other value leaves
        // the state alone until drawProgress times out.
        if (resultCode == 0) {
            saveFlag(resultCode);
            // 通过验证后继续游戏
            GameCanvas.state = 21;
        }
    }


    public final void commandAction(Command c, Displayable d) {
        // Commands are told apart by label text, so these strings must match the constructor's
        // labels exactly.
        if (c.getLabel().equals("购买")) {
            try {
                // If the device cannot open the purchase URL, the exception is ignored and the
                // form stays shown.
                Ninja.ninja.platformRequest("http://wap.gamepay.example/payment/08A.jsp?cid=10&aid=YOUR_APP_ID");
            } catch (ConnectionNotFoundException e) {
            }
            return;
        }
        if (c.getLabel().equals("验证")) {
            authCode = codeField.getString();
            // Codes of any other length are dropped silently and the form stays shown; the text
            // field already caps input at 12 characters.
            if (authCode.length() != 12) {
                return;
            }
            startAuth();
            GameCanvas.state = 20;
            Display.getDisplay(Ninja.ninja).setCurrent(Ninja.mc);
            return;
        }
        if (c.getLabel().equals("返回")) {
            Display.getDisplay(Ninja.ninja).setCurrent(Ninja.mc);
            GameCanvas.state = 1;
        }
    }

    // 向服务器发送POST请求
    private void sendRequest(String url, String param) {
        connection = null;
        InputConnection inputConection = null;
        DataOutputStream outStream = null;
        DataInputStream inpuStream = null;
        try {
            // 创建连接
            connection = (HttpConnection) Connector.open(url);
            // 以POST方式连接
            connection.setRequestMethod(
                    HttpConnection.POST);
            // 发送出的数据放入输出流中去
            outStream = ((OutputConnection) connection).openDataOutputStream();
            // 发送出的数据流
            outStream.writeUTF(param);
            // 清空输出流
            outStream.flush();

            // 建立输入流
            inputConection = (InputConnection) connection;
            // 接收到的数据放入输入流中去
            inpuStream = inputConection.openDataInputStream();
            int code = connection.getResponseCode();
            if (code == 200) {
                ((ContentConnection) connection).getLength();
                // The reply must be a 4-byte big-endian int followed by a writeUTF-style string;
                // for example, the bytes 00 00 00 00 give result 0.
                resultCode = inpuStream.readInt();
                responseText = inpuStream.readUTF();
            }
        } catch (Exception e) {
            // Errors are only printed, so resultCode keeps whatever it held, normally -3.
            e.printStackTrace();
        } finally {
            try {
                // 关闭所有打开的输入流
                if (inpuStream != null) {
                    inpuStream.close();
                }
                // 关闭连接
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                // 关闭所有打开的输出流
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Keeps one one-byte record in store "v": adds it when the store is empty, otherwise
     * overwrites the first enumerated record. The int is narrowed to a byte, and every failure is
     * swallowed.
     */
    private static void saveFlag(int flag) {
        byte[] rms = new byte[]{(byte) flag};
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("v", true);
        } catch (Exception e) {
        }
        if (rs != null) {
            int num = 0;
            try {
                num = rs.getNumRecords();
            } catch (Exception e) {
            }
            if (num == 0) {
                try {
                    rs.addRecord(rms, 0, 1);
                } catch (Exception e) {
                }
            } else {
                try {
                    re = rs.enumerateRecords(null, null, false);
                    if (re.hasNextElement()) {
                        rs.setRecord(re.nextRecordId(), rms, 0, 1);
                    }
                } catch (Exception e) {
                }
                if (re != null) {
                    // The enumeration is released before the store is closed.
                    re.destroy();
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the first record's first byte as a signed value, or -1 when the store cannot be
     * opened, has no records, or reading fails. Because the store is opened with create set to
     * true, a missing store is created empty and yields -1.
     */
    public static int loadFlag() {
        int flag = -1;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("v", true);
        } catch (Exception e) {
        }
        if (rs != null) {
            // 枚举器
            RecordEnumeration re = null;
            byte[] rms = null;
            try {
                re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    rms = rs.getRecord(re.nextRecordId());
                    flag = rms[0];
                }
            } catch (Exception e) {
            }
            if (re != null) {
                re.destroy();
            }
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return flag;
    }

    public static void drawProgress(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 1280, 1280);

        // Milliseconds since startAuth are divided by 116 and wrapped at 100 to give the bar
        // width. After 5800 ms the bar is 50 pixels wide, and it restarts every 11600 ms.
        int elapsedTime = (int) ((System.currentTimeMillis() - startTime) / 116 % 100);
        //绘制进度条
        g.setColor(250, 250, 0);
        g.fillRect(30, 70, elapsedTime, 3);
        g.drawString("正在验证，请稍等.", 88, 90, Graphics.TOP | Graphics.HCENTER);
        // After 20000 ms the attempt is abandoned whether or not the worker thread has finished.
        if (System.currentTimeMillis() - startTime > 20000) {
            // 超时：释放连接引用并切换状态
            Ninja.mc.info.connection = null;
            System.gc();
            GameCanvas.state = 22;
        }
    }
}
