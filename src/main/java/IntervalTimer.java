/*
 * Builds a JavaFX window that plays a chosen sound clip again and again, at an interval set by a
 * slider, using a Swing timer as the metronome. All UI listeners share two fields: the current
 * clip and the timer. The button toggles the timer, and each timer tick plays whatever clip the
 * field holds at that moment. Picking a list item stops playback and swaps in a new clip. The
 * sliders change the clip's volume and the timer's delay. start must run before stop, since the
 * timer only exists after createStage.
 */
import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.media.AudioClip;
import javafx.stage.Stage;

import javax.swing.Timer;

public class IntervalTimer extends Application {

    /**
     * Replaced whenever the list selection changes; listeners read the field on each call, so they
     * always act on the current clip.
     */
    private AudioClip audioClip;
    private Timer timer;

    /**
     * Creates the controls, wires every listener and places the controls in a grid whose cell
     * (0,0) stays empty.
     */
    public Scene createStage() {
        StackPane root = new StackPane(); // create the root node
        GridPane content = new GridPane(); // create the layout node for the cell content

        // Create the components of the UI
        Label fileName = new Label("Wood");
        ListView<String> fileList = new ListView<>();
        // These strings must match the cases in the selection listener below; any other value
        // would keep the old clip.
        ObservableList<String> list = FXCollections.observableArrayList("Wood","Bell");
        fileList.setItems(list);
        fileList.setPrefWidth(100);
        fileList.setPrefHeight(50);

        // The 0 to 1 range matches AudioClip volume, so slider values pass straight through.
        Slider volume = new Slider(0, 1, 0.5);
        volume.setMajorTickUnit(0.1);
        volume.setBlockIncrement(0.01);
        volume.setShowTickLabels(true);

        // Delay in seconds; the timer expects milliseconds, so the default 5 becomes 5000.
        Slider timerDelay = new Slider(1, 10, 5);
        timerDelay.setMajorTickUnit(1);
        timerDelay.setBlockIncrement(0.5);
        timerDelay.setShowTickLabels(true);

        Button btn = new Button("Play");

        // Created with no listener; the delay from the slider replaces the placeholder 0.
        timer = new Timer(0, null);
        timer.setDelay((int) (1000 * timerDelay.getValue()));
        // Equal to the interval, so after the immediate play on start the first tick comes one
        // full interval later, not at once.
        timer.setInitialDelay(timer.getDelay());

        audioClip = new
                javafx.scene.media.AudioClip
                (this.getClass().getResource("WoodWack.mp3").toExternalForm());
        audioClip.setVolume(volume.getValue());

        // Register handlers for the button
        EventHandler<ActionEvent> handler = (ActionEvent event) -> {
            if(event.getSource() == btn){
                if(timer.isRunning()){
                    timer.stop();
                    btn.setText("Start");
                }
                else{
                    // Plays once right away, so the user hears a sound on pressing the button
                    // rather than waiting a full interval.
                    audioClip.play();
                    timer.start();
                    btn.setText("Stop");
                }
            }
        };

        btn.setOnAction(handler);
        // Each tick reads the field, so a clip swapped in by the list takes effect on the next
        // tick.
        timer.addActionListener(e -> {
            audioClip.play();
        });

        root.getChildren().addAll(content); // add the layout node to the root element
        // change listener for selection in list view
        ChangeListener<String> cl = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Stops the old clip and timer before replacement so the old sound cannot keep
                // playing; the user must press the button again.
                timer.stop();
                btn.setText("Play");
                audioClip.stop();
                switch (newValue){
                    case "Wood":
                        fileName.setText("Wood");
                        audioClip = new
                                javafx.scene.media.AudioClip
                                (this.getClass().getResource("WoodWack.mp3").toExternalForm());
                        break;
                    case "Bell":
                        fileName.setText("Bell");
                        audioClip = new
                                javafx.scene.media.AudioClip
                                (this.getClass().getResource("Bell.mp3").toExternalForm());
                        break;
                }
                // A new AudioClip does not know the slider setting, so the current volume is
                // reapplied.
                audioClip.setVolume(volume.getValue());
            }
        };

        fileList.getSelectionModel().selectedItemProperty().addListener(cl);

        volume.valueProperty().addListener((observable, oldValue, newValue) -> {
            audioClip.setVolume(newValue.doubleValue());
        });
        timerDelay.valueProperty().addListener((observable, oldValue, newValue) -> {
            // A value of 2.5 gives 2500 ms.
            timer.setDelay((int) (1000 * newValue.doubleValue()));
            timer.setInitialDelay(timer.getDelay());
            // Restarting applies the new interval now instead of after the pending tick.
            if(timer.isRunning())
                timer.restart();
        });


        // position the content in the layout/cell
        GridPane.setHalignment(fileName, HPos.CENTER);
        GridPane.setValignment(fileName, VPos.CENTER);
        // Arguments are column, then row.
        content.add(volume, 1, 0);
        content.add(fileList, 0, 1);
        content.add(fileName, 1, 1);
        GridPane.setHalignment(btn, HPos.CENTER);
        GridPane.setValignment(btn, VPos.CENTER);
        content.add(btn, 0, 2);
        content.add(timerDelay, 1, 2);

        return new Scene(root); // create the new scene with the root node as the parent
    }

    public void start(Stage primaryStage) throws Exception {
        primaryStage.setScene(createStage()); // prepare the stage
        primaryStage.show(); // show it
    }

    public void stop() {
        timer.stop(); // the Swing timer runs outside JavaFX, so it is stopped when the window closes
    }
}
