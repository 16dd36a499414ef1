package smoke;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void appName() {
    assertEquals("Mobile Test Agent", RuntimeEnvironment.getApplication().getString(com.ibm.rational.test.mobile.android.client.ui.R.string.app_name));
  }
}
