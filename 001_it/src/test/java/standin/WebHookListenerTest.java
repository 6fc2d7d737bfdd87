/*
 * Points the webhook listener's setting at this machine's first non-loopback IPv4 address and
 * starts WebHookResponseTester. It posts a small JSON body to the URL the tester gives, then
 * checks for the 204 reply and that the tester recorded the same body. The finally block stops the
 * tester and clears the property, so later tests run with no setting.
 */
package standin;

import com.atlassian.greenhopper.webhooks.AbstractWebHookTest.WebHookResponseTester;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

/**
 * The webhook tests' listener when "webhook.listener.host" names this machine for a host on another one: the host's
 * call comes in on this machine's network address, not on its loopback address.
 */
public class WebHookListenerTest
{
    @Test
    public void listenerTakesTheCallOnTheAddressItsSettingNames() throws Exception
    {
        // Falls back to InetAddress.getLocalHost() when no interface has a non-loopback IPv4
        // address.
        final String address = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(inetAddress -> inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()).findFirst()
                .orElse(InetAddress.getLocalHost()).getHostAddress();
        System.setProperty("webhook.listener.host", address);
        final WebHookResponseTester tester = WebHookResponseTester.start();
        try
        {
            final String payload = "{\"webhookEvent\":\"sprint_started\"}";
            final HttpURLConnection call = (HttpURLConnection) new URL(tester.getUrl()).openConnection();
            call.setRequestMethod("POST");
            call.setDoOutput(true);
            try (OutputStream body = call.getOutputStream())
            {
                body.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode() is what sends the request and waits for the reply.
            assertThat(call.getResponseCode(), is(204));
            assertThat(tester.getResponseData(), is(payload));
        }
        finally
        {
            tester.stop();
            System.clearProperty("webhook.listener.host");
        }
    }
}
