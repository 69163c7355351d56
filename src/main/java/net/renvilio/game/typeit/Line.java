/*
 * Reads one binary sensor record: a time plus three accelerometer and three gyroscope values, each
 * read as a big-endian int and widened to float. status is not read and stays 0 unless it is
 * assigned later. toString prints all eight values separated by spaces.
 */
package net.renvilio.game.typeit;

import java.io.DataInputStream;
import java.io.IOException;

class Line {
    int time;
    float acc[] = new float[3];
    float gyr[] = new float[3];
    int status = 0;
    
    public Line(DataInputStream in) throws IOException {
        time = in.readInt();
        acc[0] = in.readInt();
        acc[1] = in.readInt();
        acc[2] = in.readInt();
        gyr[0] = in.readInt();
        gyr[1] = in.readInt();
        gyr[2] = in.readInt();
    }
    
    public String toString() {
        String line = "";
        line += time + " ";
        line += acc[0] + " " +acc[1] + " " +acc[2] + " ";
        line += gyr[0] + " " +gyr[1] + " " +gyr[2] + " ";
        line += status;
        return line;
    }
}
