/*
 * Converts text files of hex data into address-tagged .mem files, for the window that the FXML
 * layout defines. The open button stores the chosen files in file, lists their names and enables
 * the convert button. The convert button runs convert directly inside its handler, without a new
 * thread, and convert handles each file in turn. For each input, convert writes a sibling file
 * with .mem appended to its name; each input line becomes one output line holding an address and
 * up to 16 bytes in reverse order. convert writes progressValue, which a Timeline started in
 * initialize copies to the progress bar, and appends its log to the status area.
 */
package drarizo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public class FXMLDocumentController implements Initializable {

    /**
     * Files from the last open dialog, as FileChooser returns them; the convert button stays
     * disabled until this is set.
     */
    List file;
    /**
     * Progress of the current file, from 0 to 100; the Timeline divides it by 100 for the bar.
     */
    double progressValue;
    /**
     * Set false while convertFiles runs a conversion, and true again when convert finishes.
     */
    boolean stopConvert = true;
    
    @FXML
    private TextArea fileList;
    @FXML
    private Label totalFiles;
    @FXML
    private Button convertBtn;
    @FXML
    private TextArea processStatus;
    @FXML
    private ProgressBar progressBar;

    @FXML
    private TextField addressText;
    
    Thread th;

    // Periodically pushes the current progress value to the progress bar
    Timeline progressIndicator = new Timeline(
            new KeyFrame(
                    Duration.millis(1),
                    new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent event) {
                            // Runs on every 1 ms key frame; initialize sets the cycle count to
                            // indefinite, so this keeps copying progressValue for the life of the
                            // controller.
                            progressBar.setProgress(progressValue / 100);
                        }
                    }));

    /**
     * Handles the selected files in list order; an error in one file is logged to the status area
     * and the loop goes on with the next.
     */
    private void convert() {
        
        for (int i = 0; i < file.size(); i++) {
            // Directory part of the path, up to the last platform separator; the .mem file is
            // written there.
            String filePath = file.get(i).toString().substring(0, file.get(i).toString().lastIndexOf(File.separator));
            System.out.println("File path : " + filePath);
            String path;
            path = file.get(i).toString();
            int index = 0;
            System.out.println(System.getProperty("os.name"));
            // On Linux the name starts after the last '/', and on Windows after the last '\'. For
            // /home/u/prog.hex the output is /home/u/prog.hex.mem.
            if (System.getProperty("os.name").contains("Linux")) {
                index = path.lastIndexOf("/");
            }
            else if(System.getProperty("os.name").contains("Windows"))
            {
                index = path.lastIndexOf("\\");
            }
            String fileName = filePath + File.separator + path.substring(index+1) + ".mem";
            System.out.println("File name: " + fileName);
            processStatus.setText(processStatus.getText() + "File: " + path.substring(index+1) + "\n");
            progressValue = 0.25;
            // This first reader only checks for a non-empty first line; the conversion opens the
            // file again from the start. An empty file gives null here and is reported as invalid,
            // which also keeps fileLength from being 0 in the division below.
            try (BufferedReader filecheck = new BufferedReader(new FileReader((File) file.get(i)))) {
                String fileCheckKey = filecheck.readLine();
                System.out.println(fileCheckKey);
                File inputFile = (File) file.get(i);
                long fileLength = inputFile.length();
                System.out.println("FIle Length : " + fileLength);
                if (fileCheckKey != null && !fileCheckKey.equals("")) {
                    int address = 0;
                    if(!addressText.getText().equals("")){
                        // The address field is read as hex, so "80" gives 128. Empty text
                        // gives 0. Non-hex text throws NumberFormatException before the output
                        // file is made.
                        address = Integer.parseInt(addressText.getText(),16);
                    }
                    File outFile = new File(fileName);
                    // FileWriter below opens without append, so an existing .mem file is
                    // overwritten.
                    if (!outFile.exists()) {
                        outFile.createNewFile();
                    }
                    // Closing the writer, on success or error, flushes the buffered output to the file.
                    try (BufferedReader br = new BufferedReader(new FileReader((File) file.get(i)));
                            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(outFile))) {
                        String sCurrentLine;
                        processStatus.setText(processStatus.getText() + "Converting..\n");
                        
                        // Example: a 660-byte file gives about 0.1515 percent per character. Line
                        // terminators are not added to readLength, so the value stays under 100
                        // until the end of the file sets it to 100.
                        double percentPerCharacter = 100.0 / fileLength;
                        long readLength = 0;
                        System.out.println("Length percent :" + percentPerCharacter);
                        while ((sCurrentLine = br.readLine()) != null)
                        {
                            // Output: @address(8 hex digits) followed by the byte-reversed, space-separated data
                            if (sCurrentLine.equals("")) //check for end of program
                            {
                                // The first blank line ends this file's output, and later lines
                                // are not read.
                                System.out.println("Invalid line");
                                break;
                            }
                            else
                            {
                                // Only the first 32 characters (16 bytes) are used, and a shorter
                                // line is used whole. For example,
                                // 00112233445566778899AABBCCDDEEFF at address 0 gives "@00000000
                                // FF  EE ... 00".
                                bufferedWriter.write("@" + zeroPad(Integer.toHexString(address)) + addSpace(reverseStr(sCurrentLine.substring(0, Math.min(32, sCurrentLine.length())))) + "\r\n");
                                // The address grows by 16 for each line, even when the line holds
                                // fewer than 16 bytes; starting from 0, the lines get 00000000,
                                // 00000010, 00000020.
                                address = address + 16;
                                readLength = readLength + sCurrentLine.length();
                                progressValue = percentPerCharacter * readLength;
                            }
                        }
                        
                        processStatus.setText(processStatus.getText() + "Completed.\n");
                        processStatus.setText(processStatus.getText() + "Output File : " + fileName + "\n\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                        processStatus.setText(processStatus.getText() + "Error: " + e.getMessage() + "\n");
                    }

                } else {
                    processStatus.setText(processStatus.getText() + "Invalid File..\n");
                }
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                processStatus.setText(processStatus.getText() + "Error: " + e.getMessage() + "\n");
            }
            // Set after each file, whether it converted or not, so the bar shows full.
            progressValue = 100;
        }
        stopConvert = true;
    }

    /**
     * convert returns only after every file is done, since it runs inside this handler. The button
     * is then disabled until a new selection enables it.
     */
    @FXML
    private void convertFiles(ActionEvent event) {
        stopConvert = false;
        convert();
        convertBtn.setDisable(true);
    }

    @FXML
    private void handleButtonAction(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open File");
        List selected = chooser.showOpenMultipleDialog(new Stage());
        // Dialog was cancelled
        if (selected == null) {
            return;
        }
        // A new selection replaces the old one, clears the status log and enables conversion.
        file = selected;
        totalFiles.setText("Total files: " + file.size());
        fileList.setText("");
        for (int i = 0; i < file.size(); i++) {
            String path;
            path = file.get(i).toString();
            // Only the name after the last separator is shown, one per line.
            int index = path.lastIndexOf(File.separator);
            String fileName = path.substring(index + 1);
            fileList.setText(fileList.getText() + fileName + "\n");
        }
        processStatus.setText("");
        convertBtn.setDisable(false);

    }

    /**
     * Reverses the order of two-character pairs, so "11223344" becomes "44332211"; it expects an
     * even length.
     */
    private String reverseStr(String dataStr) {
        String newStr = "";
        for (int i = dataStr.length(); i > 0; i -= 2) {
            newStr = newStr + dataStr.substring(i-2,i);
        }
        return newStr;
    }
    
    /**
     * Puts two spaces before each two-character pair, so "AABB" becomes "  AA  BB"; the leading
     * spaces also separate the data from the address.
     */
    private String addSpace(String dataStr) {
        String newStr = "";
        for (int i = 0; i < dataStr.length(); i += 2) {
            newStr = newStr + "  " + dataStr.substring(i,i+2);
        }
        return newStr;
    }

    /**
     * Left-pads with zeros to 8 characters, so "80" becomes "00000080". Integer.toHexString gives
     * at most 8 digits, so the input here never exceeds 8.
     */
    private String zeroPad(String dataStr) {
        String zeroStr = "00000000";
        String newStr = zeroStr.substring(0,8 - dataStr.length()) + dataStr;
        return newStr;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb
    ) {
        // The Timeline runs from startup onward, not only during a conversion.
        progressIndicator.setCycleCount(Timeline.INDEFINITE);
        progressIndicator.play();
        convertBtn.setDisable(true);
        // Default base address is 0; convert reads this field as hex.
        addressText.setText("0");
    }

}
