/*
 * Exercises the DrariZo converter through its real window and FXML view. A JavaFX toolkit is
 * started once, and every UI read or action goes through onFx so it runs on the FX thread while
 * the test thread waits. One test drives the native file dialog with the external xdotool command,
 * so it needs a display with that tool installed. The conversion tests skip the dialog by setting
 * the controller's file list and firing Convert, then check the .mem output, the status text and
 * the progress bar.
 */
package drarizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DrariZoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startToolkit() {
        // Platform.startup may be called only once per JVM, so it runs once for the class rather
        // than before each test.
        Platform.startup(() -> { });
    }

    static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        // An exception or failed assertion thrown by work comes back wrapped in ExecutionException
        // and fails the test; a stuck FX thread fails it after 30 seconds.
        return task.get(30, TimeUnit.SECONDS);
    }

    static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // Reads the command's standard output to end of stream and trims it, so an empty result
        // means no matching window; the exit code is not checked.
        return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes()).trim();
    }

    static Stage startWindow() throws Exception {
        return onFx(() -> {
            Stage window = new Stage();
            new DrariZo().start(window);
            return window;
        });
    }

    /** The view and controller that DrariZo.start loads, joined by FXMLLoader. */
    static FXMLLoader loadView() throws Exception {
        FXMLLoader loader = new FXMLLoader(DrariZo.class.getResource("FXMLDocument.fxml"));
        onFx(loader::load);
        return loader;
    }

    static Node find(FXMLLoader loader, String id) {
        return ((Parent) loader.getRoot()).lookup("#" + id);
    }

    String convert(FXMLLoader loader, String address, File... files) throws Exception {
        FXMLDocumentController controller = loader.getController();
        // Setting the field directly hands the files over without opening the Select Files dialog.
        controller.file = Arrays.asList(files);
        return onFx(() -> {
            ((TextField) find(loader, "addressText")).setText(address);
            // Select Files enables Convert once it has handed on the files.
            find(loader, "convertBtn").setDisable(false);
            ((Button) find(loader, "convertBtn")).fire();
            // Read in the same FX task as fire, so the assertions rely on the handler writing its
            // status before it returns.
            return ((TextArea) find(loader, "processStatus")).getText();
        });
    }

    @Test
    public void startShowsTheWindow() throws Exception {
        Stage stage = startWindow();
        onFx(() -> {
            assertTrue(stage.isShowing());
            assertEquals("RISCV HEX to MEM", stage.getTitle());
            assertEquals(1, stage.getIcons().size());
            assertEquals("0", ((TextField) stage.getScene().lookup("#addressText")).getText());
            // Convert stays disabled until files are chosen.
            assertTrue(stage.getScene().lookup("#convertBtn").isDisabled());
            return null;
        });
    }

    @Test(timeout = 60000)
    public void selectFilesListsTheChosenFile() throws Exception {
        File hex = folder.newFile("prog.hex");
        Stage stage = startWindow();
        Button select = onFx(() -> (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> "Select Files".equals(((Button) b).getText())).findFirst().get());
        // Posted without waiting, because the handler opens a dialog that only the xdotool steps
        // below can close, so waiting through onFx would block here.
        Platform.runLater(select::fire);

        // With --sync the search waits until the dialog appears; it may print several window ids,
        // and the first one is used.
        String dialog = xdotool("search", "--sync", "--onlyvisible", "--name", "Open File").split("\\s+")[0];
        xdotool("windowfocus", "--sync", dialog);
        xdotool("key", "ctrl+l");
        xdotool("type", hex.getAbsolutePath());
        // The location bar's completion can take the first Return.
        for (int i = 0; i < 10 && !xdotool("search", "--onlyvisible", "--name", "Open File").isEmpty(); i++) {
            xdotool("windowfocus", "--sync", dialog);
            xdotool("key", "Return");
            // Gives up to ten tries half a second apart, about five seconds, and stops once no
            // visible Open File window is left.
            Thread.sleep(500);
        }

        onFx(() -> {
            assertEquals("prog.hex\n", ((TextArea) stage.getScene().lookup("#fileList")).getText());
            assertEquals("Total files: 1", ((Label) stage.getScene().lookup("#totalFiles")).getText());
            // Choosing a file enables Convert.
            assertFalse(stage.getScene().lookup("#convertBtn").isDisabled());
            return null;
        });
    }

    @Test
    public void convertWritesMemFilesFromTheAddress() throws Exception {
        File hex = folder.newFile("prog.hex");
        Files.writeString(hex.toPath(), "00112233445566778899AABBCCDDEEFF\n0123456789ABCDEF0123456789ABCDEF\n01234567\n");
        File empty = folder.newFile("empty.hex");
        FXMLLoader loader = loadView();

        String status = convert(loader, "80", hex, empty);

        // Each 32-digit input line becomes one row of 16 bytes in reverse order, so 00 to FF
        // prints FF to 00. The address 80 is read as hex 0x80, rows advance by 0x10 to 0x90, and
        // the 8-digit line gives a 4-byte row at 0xa0.
        assertEquals("@00000080  FF  EE  DD  CC  BB  AA  99  88  77  66  55  44  33  22  11  00\r\n"
                + "@00000090  EF  CD  AB  89  67  45  23  01  EF  CD  AB  89  67  45  23  01\r\n"
                + "@000000a0  67  45  23  01\r\n",
                Files.readString(new File(hex.getPath() + ".mem").toPath()));
        assertTrue(status, status.contains("Output File : " + hex.getPath() + ".mem"));
        // A file with no content is reported as invalid while the other file is still converted.
        assertTrue(status, status.contains("File: empty.hex\nInvalid File.."));
        assertTrue(onFx(() -> find(loader, "convertBtn").isDisabled()));
        ProgressBar bar = (ProgressBar) find(loader, "progressBar");
        // Progress may finish after fire returns, so it is polled up to 50 times at 100 ms
        // intervals.
        for (int i = 0; i < 50 && onFx(bar::getProgress) < 1.0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1.0, onFx(bar::getProgress), 0.0);
    }

    @Test
    public void blankLineEndsTheProgramAndEmptyAddressStartsAtZero() throws Exception {
        File hex = folder.newFile("gap.hex");
        // The blank second line stops the conversion, so the third line never reaches the output.
        Files.writeString(hex.toPath(), "00112233445566778899AABBCCDDEEFF\n\n0123456789ABCDEF0123456789ABCDEF\n");

        // An empty address makes the first row start at @00000000.
        String status = convert(loadView(), "", hex);

        assertEquals("@00000000  FF  EE  DD  CC  BB  AA  99  88  77  66  55  44  33  22  11  00\r\n",
                Files.readString(new File(hex.getPath() + ".mem").toPath()));
        assertTrue(status, status.contains("Completed."));
    }
}
