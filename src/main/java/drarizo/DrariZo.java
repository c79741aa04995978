/*
 * Starts the JavaFX application: main passes control to launch, which calls start on the
 * application thread. start builds the window from the FXML layout beside this class and sets its
 * icon and title. It makes closing the window set the shared global.exitFlag and then end the JVM
 * with status 0.
 */
package drarizo;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class DrariZo extends Application {
    
   public static void main(String[] args) {
     Application.launch(DrariZo.class, args);
}
    
    @Override
    public void start(Stage stage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("FXMLDocument.fxml"));
        
        stage.setOnCloseRequest(new EventHandler<WindowEvent>()
        {
            @Override
            public void handle(WindowEvent e)
            {
                global.exitFlag = true;
                
                // System.exit ends the whole JVM, including any other threads still running.
                System.exit(0);
            }
        });
        
        stage.setScene(new Scene(root));
        stage.getIcons().add(new Image(DrariZo.class.getResourceAsStream("images/logo.png")));
        stage.setTitle("RISCV HEX to MEM");
        stage.centerOnScreen();
        stage.show();
        
    }
}
