import QtQuick 2.0
import "controls" as Controls

// The main window
Rectangle {
id:window
    width: 200; height : 100
  property int count: 0
    signal clicked(int x, int y)
    function add(a, b) { return a+b }
    Text { text: "count: " + window.count }
}
