/*
 * Drives a cash changer that takes deposits, over a byte port, with commands framed as bytes 2 and
 * 17, an opcode and fields, byte 3 and an XOR checksum. connect must run first: init resets the
 * fields and checks the link, then the read, poll and (outside tunnel mode) monitor threads start.
 * Supported operations check that the device is open, that the status code is not 2002 and that no
 * jam or alarm is latched, then call transact while holding port.lock. transact writes the
 * command, reads the reply through receiveResponse, readBytes and parseResponse, and resends the
 * command once if a negative reply comes back. readStatus and updateDepositCounts turn replies
 * into fields and queue status codes and deposit events, which nextStatusEvent and
 * takeDepositEvent hand out oldest first.
 */
package com.norvazo.csjposlib.device.cashchanger;

import com.norvazo.csjposlib.logging.Logger2;
import com.norvazo.csjposlib.common.NetworkStatusQuery;
import com.norvazo.csjposlib.core.error.PosException;
import com.norvazo.csjposlib.core.port.PortConstants;
import com.norvazo.csjposlib.core.port.PortException;
import com.norvazo.csjposlib.core.util.ByteArrayBuilder;
import com.norvazo.csjposlib.device.DeviceConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

final class DepositDevice extends CashChangerBase {
   private Thread readThread;
   private Thread pollThread;
   /**
    * Read by the thread objects started in connect; connect sets each flag before starting its
    * thread and disconnect clears it before joining, so volatile makes the change visible across
    * threads.
    */
   volatile boolean readRunning;
   volatile boolean pollRunning;
   private byte lastState;
   /**
    * Values decoded by readStatus: emptyStatus is 0, 11 or 12 and jamStatus is 0 or 31; each
    * change queues a status event.
    */
   private int emptyStatus;
   private int jamStatus;
   private Thread monitorThread;
   int portNumber = 0;
   /**
    * Queue of deposit totals, guarded by its own monitor because the connect threads and API
    * callers both touch it; updateDepositCounts adds, takeDepositEvent removes from the front.
    */
   private Vector<DepositEvent> depositEvents = null;
   /**
    * Status codes waiting for nextStatusEvent, guarded by the vector's own monitor; none of the
    * codes this class queues is 0, so 0 can mean the queue is empty.
    */
   private Vector<StatusEvent> statusEvents = null;
   private boolean opened = false;
   /**
    * Latched from byte 9 of the status reply; while true, checkDeviceError makes most operations
    * return 1304.
    */
   private boolean alarmActive = false;
   volatile boolean monitorRunning = false;
   DeviceStatusListener statusListener = null;
   DeviceEventListener eventListener = null;

   /**
    * Only copies the port and its number; no bytes are sent until connect calls init.
    */
   public DepositDevice(DeviceConnection connection, int deviceFunction) {
      this.depositEvents = new Vector<>(0);
      this.statusEvents = new Vector<>(0);
      this.deviceFunction = deviceFunction;
      this.port = connection.port;
      this.portNumber = connection.portNumber;
      new Logger2("CSJPOSLibS");
   }

   private void addStatusEvent(int status) {
      synchronized(this.statusEvents) {
         StatusEvent event = new StatusEvent(status);
         this.statusEvents.add(event);
      }
   }

   /**
    * Queues an event only on an actual change, so repeated polls that report the same code stay
    * silent. init sets the field to -1 so the first decoded code always differs and is queued.
    */
   final void setStatusCode(int statusCode) {
      if(this.statusCode != statusCode) {
         this.statusCode = statusCode;
         this.addStatusEvent(statusCode);
      }

   }

   /**
    * Changes no queue by itself; the mode matters because updateDepositCounts queues deposit
    * events only while it is not 2.
    */
   private void setMode(int mode) {
      if(this.mode != mode) {
         this.mode = mode;
      }

   }

   /**
    * Static entry points that let other classes in the package reach these private methods with a
    * device instance.
    */
   static int pollStatus(DepositDevice device, byte[] state, boolean[] depositing) {
      return device.readStatus(state, depositing);
   }

   static int pollDepositEvent(DepositDevice device, String[] counts) {
      return device.takeDepositEvent(counts);
   }

   /**
    * Accepts only a reply of exactly one byte that is one of the listed control values; that byte
    * goes into code[0]. Anything else, including a longer reply that starts with a control byte,
    * returns -1 and leaves code[0] at 0.
    */
   private static int parseControlCode(byte[] data, byte[] code) {
      code[0] = 0;
      if(data.length == 1) {
         byte value = data[0];
         switch(value) {
         case 6:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 23:
         case 24:
         case 26:
            code[0] = value;
            return 0;
         default:
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Sends the status request, checks the reply length, then decodes bytes 0 to 21 into the status
    * code, jam, mode, alarm, full and empty fields. Each change to these fields queues a status
    * event. state[0] gets the raw state byte and depositing[0] tells whether byte 2 was '1'.
    * Returns the transact error unchanged, 1104 for a short reply, else 0.
    */
   private int readStatus(byte[] state, boolean[] depositing) {
      // The last byte is the checksum of the rest, precomputed: 17^72^48^48^3 = 90.
      byte[] command = new byte[]{2, 17, 72, 48, 48, 3, 90};
      byte[][] response = new byte[1][0];
      int statusCode = this.statusCode;
      int mode = this.mode;
      state[0] = 0;
      depositing[0] = false;
      int result;
      if((result = this.transact(command, response)) != 0) {
         return result;
      }
      byte[] data = response[0];
      // Bytes 0 to 19 are always read; bytes 20 and 21 are read only when byte 2 is '1', so only
      // then are 22 bytes needed.
      if(data.length < 20 || data[2] == 49 && data.length < 22) {
         return 1104;
      }
      byte value = data[1];
      state[0] = value;
      if(value != this.lastState) {
         this.lastState = value;
      }

      int newStatusCode = 2003;
      // Bytes 48 to 57 are the ASCII digits '0' to '9': '0' and '4' to '9' give 2001, '1' to '3'
      // give 2003, and any other byte keeps the code already held.
      switch(value) {
      case 48:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
         statusCode = 2001;
         break;
      case 49:
      case 50:
      case 51:
         statusCode = 2003;
         break;
      default:
         break;
      }

      // with bit 3 of the first byte set the status code stays 2003
      if((data[0] & 8) == 0) {
         newStatusCode = statusCode;
      }

      // A state byte of '1' means a jam (31); every other state clears it.
      int newJamStatus = value == 49?31:0;
      byte depositState = data[2];
      // Byte 2 '1': depositing, and bytes 20 and 21 refine the mode. Byte 2 '0': idle, mode 2
      // unless mode 3 is set. Any other value leaves the mode as it was.
      if(depositState != 48) {
         if(depositState == 49) {
            depositing[0] = true;
            mode = 1;

            // The later byte wins when both are recognised: byte 20 '1' and byte 21 '0' give 5 and
            // then 1, so the mode ends as 1.
            for(int index = 20; index <= 21; ++index) {
               switch(response[0][index]) {
               case 48:
                  mode = 1;
                  break;
               case 49:
                  mode = 5;
                  break;
               case 52:
               case 53:
               case 54:
               case 55:
               case 56:
               case 57:
                  mode = 4;
                  break;
               default:
                  break;
               }
            }
         }
      } else {
         depositing[0] = false;
         // Mode 3 is set by fixDeposit and must survive the idle report; any other mode falls back
         // to 2.
         if(this.mode != 3 && this.mode != 2) {
            mode = 2;
         }
      }

      boolean alarm = response[0][9] != 48;
      int newEmptyStatus = 0;
      int newFullStatus = 0;

      // For empty, '1' (11) overrides '2' (12), whatever their order; for full, '4' (21) overrides
      // '3' (22). For example, bytes '2' then '1' give 12 and then 11.
      for(int index = 10; index <= 17; ++index) {
         switch(response[0][index]) {
         case 49:
            newEmptyStatus = 11;
            break;
         case 50:
            if(newEmptyStatus == 0) {
               newEmptyStatus = 12;
            }
            break;
         case 51:
            if(newFullStatus == 0) {
               newFullStatus = 22;
            }
            break;
         case 52:
            newFullStatus = 21;
            break;
         default:
            break;
         }
      }

      // Bit 0 of byte 18 or 19 forces full code 21 whatever bytes 10 to 17 held.
      if((data[18] & 1) != 0 || (data[19] & 1) != 0) {
         newFullStatus = 21;
      }

      this.setStatusCode(newStatusCode);
      int jamStatus = this.jamStatus;
      if(jamStatus != newJamStatus) {
         // deviceStatus is set only when entering or leaving a jam. A cleared jam is reported as
         // event 32, not 0, because nextStatusEvent uses 0 for an empty queue.
         if(newJamStatus == 31 || jamStatus == 31) {
            this.deviceStatus = newJamStatus;
         }

         this.jamStatus = newJamStatus;
         if(newJamStatus == 0) {
            this.addStatusEvent(32);
         } else {
            this.addStatusEvent(newJamStatus);
         }
      }

      this.setMode(mode);
      if(this.alarmActive != alarm) {
         // The field is updated in the same expression that picks the event: 101 when the alarm
         // comes on, 102 when it goes off.
         this.addStatusEvent((this.alarmActive = alarm)?101:102);
      }

      // A cleared full state is reported as 23 and a set one as its own code, 21 or 22.
      if(this.fullStatus != newFullStatus) {
         this.fullStatus = newFullStatus;
         if(this.fullStatus == 0) {
            this.addStatusEvent(23);
         } else {
            this.addStatusEvent(newFullStatus);
         }
      }

      if(this.emptyStatus != newEmptyStatus) {
         // A new empty code always replaces deviceStatus. A cleared one resets it only if
         // deviceStatus still holds 11 or 12, so a jam code there is kept. A cleared empty state
         // is queued as 13.
         if(newEmptyStatus != 0 || this.deviceStatus == 11 || this.deviceStatus == 12) {
            this.deviceStatus = newEmptyStatus;
         }

         this.emptyStatus = newEmptyStatus;
         if(newEmptyStatus == 0) {
            this.addStatusEvent(13);
         } else {
            this.addStatusEvent(newEmptyStatus);
         }
      }

      return result;
   }

   /**
    * Returns 0 with frame[0] set to the payload of a complete frame, 0 with an empty frame when
    * more bytes are needed, or an error code. A leading control byte is returned as a one-byte
    * frame together with its mapped code. Because receiveResponse stops once frame[0] is not
    * empty, 0 with an empty frame is what keeps it reading.
    */
   private static int parseResponse(byte[] data, byte[][] frame) {
      ByteArrayBuilder builder = new ByteArrayBuilder();
      int result = 0;
      frame[0] = new byte[0];
      if(data.length <= 0) {
         return -1;
      }
      byte first = data[0];
      int code;
      boolean controlCode;
      // 6 and 23 succeed, 21 gives -1, 24 gives 1301, and 7, 17 to 20, 26 and 127 give 1302; any
      // other first byte means a framed reply follows.
      switch(first) {
      case 6:
      case 23:
         code = 0;
         controlCode = true;
         break;
      case 7:
      case 17:
      case 18:
      case 19:
      case 20:
      case 26:
      case 127:
         code = 1302;
         controlCode = true;
         break;
      case 21:
         code = -1;
         controlCode = true;
         break;
      case 24:
         code = 1301;
         controlCode = true;
         break;
      default:
         code = 0;
         controlCode = false;
         break;
      }

      // a single control code is the whole answer
      if(controlCode) {
         frame[0] = new byte[]{first};
         return code;
      }

      int position = 0;
      while(position < data.length) {
         int remaining = data.length - position;
         // skip bytes until a frame starts with DLE STX
         if((remaining != 1 || data[position] != 16) && (remaining < 2 || data[position] != 16 || data[position + 1] != 2)) {
            ++position;
            // Skipped bytes set code to -1, so a buffer with no frame start ends as -1. A lone
            // trailing 16 is not skipped, because the matching 2 may still arrive.
            code = -1;
            continue;
         }

         if(remaining >= 4) {
            int index = position + 2;
            // The length comes from the low four bits of two bytes: bytes 0x31 and 0x34 give (1 <<
            // 4) + 4 = 20 payload bytes.
            int length = ((data[index] & 15) << 4) + (data[position + 3] & 15);
            // A whole frame is length + 6 bytes: 16 and 2, two length bytes, the payload, one more
            // byte and the checksum. A shorter buffer waits for more data.
            if(length <= data.length - position - 6) {
               byte sum = 0;

               // XORs from the first length byte through the byte after the payload; the checksum
               // is the byte that follows.
               for(; index < position + length + 5; ++index) {
                  sum ^= data[index];
               }

               // Only the payload is kept; the frame start, length bytes, trailing byte and
               // checksum are dropped.
               if(sum == data[index]) {
                  builder.append(data, position + 4, length);
                  frame[0] = builder.getBytes();
                  return result;
               }

               return -1;
            }
         }

         // frame not complete yet
         return result;
      }

      result = code;
      return result;
   }

   /**
    * Reads the deposit counts and returns, through amount[0], their value in units and, through
    * counts[0], the text "1:n,5:n,...,500:n;1000:n,...,10000:n". A reply that is too short or
    * holds non-digits gives 1104, with amount 0 and empty text.
    */
   private int readDepositCounts(int[] amount, String[] counts) {
      byte[] command = new byte[]{2, 17, 111, 48, 48, 3, 0};
      byte[][] response = new byte[1][0];
      byte[] threeDigits = new byte[3];
      byte[] fourDigits = new byte[4];
      amount[0] = 0;
      counts[0] = "";
      // The checksum is computed here, so the last byte must be left free for it.
      command[6] = checksum(command);
      int result;
      if((result = this.transact(command, response)) != 0) {
         return result;
      } else {
         try {
            // Layout of the reply: 3-digit fields at offsets 0, 3, 6 and 9 for 10000, 5000, 2000
            // and 1000, then 4-digit fields at 12 to 32 for 500 down to 1.
            System.arraycopy(response[0], 32, fourDigits, 0, 4);
            int ones = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 28, fourDigits, 0, 4);
            int fives = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 24, fourDigits, 0, 4);
            int tens = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 20, fourDigits, 0, 4);
            int fifties = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 16, fourDigits, 0, 4);
            int hundreds = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 12, fourDigits, 0, 4);
            int fiveHundreds = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 9, threeDigits, 0, 3);
            int thousands = Integer.parseInt(new String(threeDigits, "UTF-8"));
            System.arraycopy(response[0], 6, threeDigits, 0, 3);
            int twoThousands = Integer.parseInt(new String(threeDigits, "UTF-8"));
            System.arraycopy(response[0], 3, threeDigits, 0, 3);
            int fiveThousands = Integer.parseInt(new String(threeDigits, "UTF-8"));
            System.arraycopy(response[0], 0, threeDigits, 0, 3);
            int tenThousands = Integer.parseInt(new String(threeDigits, "UTF-8"));
            String text = "1:" + ones + ",5:" + fives + ",10:" + tens + ",50:" + fifties + ",100:" + hundreds;
            text = text + ",500:" + fiveHundreds;
            text = text + ";1000:" + thousands;
            text = text + ",2000:" + twoThousands;
            text = text + ",5000:" + fiveThousands;
            text = text + ",10000:" + tenThousands;
            // For example, 3 coins of 100 and 2 notes of 1000 give 300 + 2000 = 2300.
            amount[0] = fives * 5 + ones + tens * 10 + fifties * 50 + hundreds * 100 + fiveHundreds * 500 + thousands * 1000 + twoThousands * 2000 + fiveThousands * 5000 + tenThousands * 10000;
            counts[0] = text;
         } catch (Exception e) {
            result = 1104;
         }

         return result;
      }
   }

   /**
    * Removes the oldest deposit event; returns its amount and puts its count text in counts[0], or
    * returns 0 and "" when none are queued.
    */
   private int takeDepositEvent(String[] counts) {
      synchronized(this.depositEvents) {
         if(this.depositEvents.size() > 0) {
            DepositEvent event = this.depositEvents.remove(0);
            counts[0] = event.counts;
            return event.amount;
         }
      }

      counts[0] = "";
      return 0;
   }

   /**
    * Reads the stored cash counts into the same text format as readDepositCounts. flags[0] is set
    * to false in every case.
    */
   private int queryCashCounts(String[] counts, boolean[] flags) {
      byte[] command = new byte[]{2, 17, 50, 48, 48, 3, 32};
      byte[][] response = new byte[1][0];
      byte[] threeDigits = new byte[3];
      byte[] fourDigits = new byte[4];
      counts[0] = "";
      flags[0] = false;
      int result;
      if((result = this.transact(command, response)) != 0) {
         return result;
      } else {
         try {
            // Three-digit fields at offsets 0 to 9 hold 10000 to 1000; four-digit fields at 24 to
            // 44 hold 500 to 1. Only these ten fields go into the text.
            System.arraycopy(response[0], 0, threeDigits, 0, 3);
            int tenThousands = Integer.parseInt(new String(threeDigits, "UTF-8"));
            System.arraycopy(response[0], 3, threeDigits, 0, 3);
            int fiveThousands = Integer.parseInt(new String(threeDigits, "UTF-8"));
            System.arraycopy(response[0], 6, threeDigits, 0, 3);
            int twoThousands = Integer.parseInt(new String(threeDigits, "UTF-8"));
            System.arraycopy(response[0], 9, threeDigits, 0, 3);
            int thousands = Integer.parseInt(new String(threeDigits, "UTF-8"));
            System.arraycopy(response[0], 12, threeDigits, 0, 3);
            System.arraycopy(response[0], 15, threeDigits, 0, 3);
            System.arraycopy(response[0], 18, threeDigits, 0, 3);
            System.arraycopy(response[0], 21, threeDigits, 0, 3);
            System.arraycopy(response[0], 24, fourDigits, 0, 4);
            int fiveHundreds = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 28, fourDigits, 0, 4);
            int hundreds = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 32, fourDigits, 0, 4);
            int fifties = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 36, fourDigits, 0, 4);
            int tens = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 40, fourDigits, 0, 4);
            int fives = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 44, fourDigits, 0, 4);
            int ones = Integer.parseInt(new String(fourDigits, "UTF-8"));
            System.arraycopy(response[0], 48, fourDigits, 0, 4);
            System.arraycopy(response[0], 52, fourDigits, 0, 4);
            System.arraycopy(response[0], 56, fourDigits, 0, 4);
            System.arraycopy(response[0], 60, fourDigits, 0, 4);
            System.arraycopy(response[0], 64, fourDigits, 0, 4);
            System.arraycopy(response[0], 68, fourDigits, 0, 4);
            String text = "1:" + ones;
            text = text + ",5:" + fives;
            text = text + ",10:" + tens;
            text = text + ",50:" + fifties;
            text = text + ",100:" + hundreds;
            text = text + ",500:" + fiveHundreds;
            text = text + ";1000:" + thousands;
            text = text + ",2000:" + twoThousands;
            text = text + ",5000:" + fiveThousands;
            text = text + ",10000:" + tenThousands;
            counts[0] = text;
            flags[0] = false;
            return result;
         } catch (Exception e) {
            result = 1104;
            return result;
         }
      }
   }

   /**
    * Collects reply bytes until parseResponse yields a frame, returns an error, or no more bytes
    * arrive. When a read gets nothing, one ENQ (5) is sent to prompt the device. Returns 1102 on
    * port errors and 1105 when no frame was parsed, including garbage and checksum failures. Only
    * a non-empty frame with a negative code, the one-byte 21 reply, comes back negative, and that
    * is what makes transact retry.
    */
   private int receiveResponse(byte[][] frame) {
      ByteArrayBuilder buffer = new ByteArrayBuilder();
      byte[] code = new byte[1];
      frame[0] = new byte[0];
      boolean canEnquire = true;
      int result = 0;

      int length;
      do {
         byte[] received;
         try {
            // Waits up to 1.5 s; an empty result leads to the ENQ branch below.
            received = this.readBytes(1500);
            length = received.length;
         } catch (Exception e) {
            return 1102;
         }

         if(received.length > 0) {
            buffer.appendAll(received);
            result = parseResponse(buffer.getBytes(), frame);
         } else {
            if(!canEnquire) {
               break;
            }

            byte[] reply;
            try {
               // nothing arrived: send ENQ and read the reply
               this.writeBytes(new byte[]{5});
               reply = this.readBytes(500);
               length = reply.length;
            } catch (Exception e) {
               return 1102;
            }

            if(reply.length > 0) {
               // A single control byte other than 26 or 18 in answer to ENQ stops further
               // enquiries, so the next empty read ends the loop. Replies that are not control
               // codes are treated as reply data.
               if(parseControlCode(reply, code) == 0) {
                  if(reply.length > 1) {
                     buffer.append(reply, 1, reply.length - 1);
                     result = parseResponse(buffer.getBytes(), frame);
                  } else if(reply[0] != 26 && reply[0] != 18) {
                     canEnquire = false;
                  }
               } else {
                  buffer.appendAll(reply);
                  result = parseResponse(buffer.getBytes(), frame);
               }
            }
         }
      } while(result == 0 && length > 0 && frame[0].length == 0);

      // An empty frame means nothing usable arrived, which is reported as 1105 even if
      // parseResponse returned 0.
      return frame[0].length == 0?1105:result;
   }

   /**
    * Removes the oldest queued status code, or returns 0 when the queue is empty.
    */
   final int nextStatusEvent() {
      synchronized(this.statusEvents) {
         if(this.statusEvents.size() > 0) {
            return this.statusEvents.remove(0).getStatus();
         }
      }

      return 0;
   }

   /**
    * Resets the cached state, writes two EOT bytes, and asks for status, trying a second time
    * after 100 ms. It then sends the current local time. Succeeds when the time command returns 0
    * or 1302; a status that fails twice or a failed write gives false.
    */
   private boolean init() {
      boolean[] depositing = new boolean[1];
      byte[] state = new byte[1];
      this.opened = false;
      this.lastState = 0;
      // Zero counts in the same text format that readDepositCounts builds, so a deposit of nothing
      // compares equal and queues no event.
      this.cashOutText = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
      this.totalCash = 0;
      this.mode = 2;
      this.fullStatus = 0;
      this.deviceStatus = 0;
      this.emptyStatus = 0;
      this.jamStatus = 0;
      this.alarmActive = false;
      this.statusCode = -1;

      try {
         byte[] command = new byte[]{4, 4};
         this.writeBytes(command);
      } catch (Exception e) {
         return false;
      }

      int result = this.readStatus(state, depositing);
      if(result != 0) {
         try {
            Thread.sleep(100L);
         } catch (Exception ignored) {
         }

         result = this.readStatus(state, depositing);
      }

      if(result != 0) {
         return false;
      }

      // 14 digits, the length that sendDateTime needs.
      String dateTime = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
      int timeResult = this.sendDateTime(dateTime);
      return timeResult == 1302 || timeResult == 0;
   }

   /**
    * Reads the deposit counts and, only when their text differs from cashOutText, stores the new
    * total and text. A deposit event is queued unless the mode is 2; for example, fixDeposit sets
    * mode 3 before calling this, so its counts are queued, while endDeposit sets mode 2 first.
    */
   final int updateDepositCounts() {
      int[] amount = new int[1];
      String[] counts = new String[]{""};
      int result;
      if((result = this.readDepositCounts(amount, counts)) != 0) {
         return result;
      } else if(this.cashOutText.equals(counts[0])) {
         return 0;
      } else {
         this.totalCash = amount[0];
         this.cashOutText = counts[0];
         if(this.mode != 2) {
            synchronized(this.depositEvents) {
               this.depositEvents.add(new DepositEvent(amount[0], counts[0]));
            }
         }

         return result;
      }
   }

   /**
    * A jam (1305) takes precedence over an alarm (1304).
    */
   private int checkDeviceError() {
      return this.jamStatus == 31?1305:(this.alarmActive?1304:0);
   }

   /**
    * Writes the command, waits 100 ms and reads the reply. A negative result, which
    * receiveResponse returns only for the one-byte 21 reply, leads to EOT (4), a pause and one
    * resend of the same command. A second negative result becomes 1302. Write failures give 1102;
    * other errors are passed through unchanged.
    */
   private int transact(byte[] command, byte[][] response) {
      response[0] = new byte[0];

      try {
         this.writeBytes(command);
      } catch (Exception e) {
         return 1102;
      }

      try {
         // Gives the device time to answer before the first read.
         Thread.sleep(100L);
      } catch (Exception ignored) {
      }

      int result;
      if((result = this.receiveResponse(response)) < 0) {
         try {
            // send EOT, then repeat the command once
            byte[] reset = new byte[]{4};
            this.writeBytes(reset);

            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            this.writeBytes(command);
         } catch (Exception e) {
            return 1102;
         }

         try {
            Thread.sleep(100L);
         } catch (Exception ignored) {
         }

         if((result = this.receiveResponse(response)) < 0) {
            return 1302;
         }
      }

      return result;
   }

   /**
    * Checks the network device behind the port within a budget of about 1 s. Each attempt is
    * capped at 200, 500 and then 1000 ms, and a result of -1 means try again. Result 2 returns
    * true and 0 returns false; any other value, including -1 when time runs out, throws
    * PosException 108.
    */
   static boolean checkConnection(DepositDevice device) throws PosException {
      String address = device.port.address;
      int portNumber = device.portNumber;
      NetworkStatusQuery query = new NetworkStatusQuery();
      long deadline = System.currentTimeMillis() + 1000L;
      int result = -1;
      int attempt = 0;

      while(true) {
         long remaining = deadline - System.currentTimeMillis();
         if(0L >= remaining) {
            break;
         }

         if(attempt == 0) {
            if(remaining > 200L) {
               remaining = 200L;
            }
         } else if(attempt == 1) {
            if(remaining > 500L) {
               remaining = 500L;
            }
         } else if(attempt == 2 && remaining > 1000L) {
            remaining = 1000L;
         }

         result = query.query(portNumber, address, "public", (int)remaining);
         if(result != -1) {
            break;
         }

         ++attempt;
      }

      if(result != 0) {
         if(result != 2) {
            throw new PosException(108);
         }

         return true;
      }

      return false;
   }

   /**
    * Polls the port every 50 ms until timeout ms pass, merging what each read returns. It stops
    * early when a read returns fewer than 1024 bytes, or returns nothing after some bytes have
    * arrived. A negative timeout throws 1101. In tunnel mode only the payloads of tunnel frames
    * are returned, joined in order.
    */
   private byte[] readBytes(int timeout) throws PosException {
      byte[] buffer = new byte[1024];
      byte[] received = new byte[0];
      if(timeout < 0) {
         throw new PosException(1101);
      } else {
         long deadline = System.currentTimeMillis() + timeout;
         int total = 0;

         do {
            try {
               int count = this.port.read(buffer, 1024);
               if(count > 0) {
                  total += count;
                  byte[] merged = new byte[total];
                  System.arraycopy(received, 0, merged, 0, received.length);
                  System.arraycopy(buffer, 0, merged, received.length, count);
                  received = merged;
               }

               // A full 1024-byte read may have more behind it, so the loop goes on; a shorter
               // read or a quiet port after data ends it.
               if(count > 0 && count < 1024 || count == 0 && total > 0) {
                  break;
               }
            } catch (PortException e) {
               // A timeout is swallowed and the loop keeps polling. A device that is gone maps to
               // 108 and every other port code to 111.
               if(e.getResultCode() == PortException.GONE) {
                  throw new PosException(108);
               }

               if(e.getResultCode() != PortException.TIMEOUT) {
                  throw new PosException(111);
               }
            }

            try {
               Thread.sleep(50L);
            } catch (Exception ignored) {
            }
         } while(System.currentTimeMillis() < deadline);

         if(this.port.tunnelMode) {
            // collect the payloads of all frames that start with 127 'D' 'T' and a two-byte length
            byte[] payload = new byte[0];
            int payloadLength = 0;

            // The bound leaves room for the 3-byte header; a header with no room for its two
            // length bytes or its payload throws 111.
            for(int index = 0; index < received.length - 3; ++index) {
               if(received[index] == PortConstants.TUNNEL_HEADER[0] && received[index + 1] == PortConstants.TUNNEL_HEADER[1] && received[index + 2] == PortConstants.TUNNEL_HEADER[2]) {
                  if(index + 5 > received.length) {
                     throw new PosException(111);
                  }

                  // Big-endian length: bytes 0x01 0x02 give 256 + 2 = 258.
                  int length = ((received[index + 3] & 0xff) << 8) + (received[index + 4] & 0xff);
                  index += 5;
                  if(length > received.length - index) {
                     throw new PosException(111);
                  }
                  payloadLength += length;
                  byte[] merged = new byte[payloadLength];
                  System.arraycopy(payload, 0, merged, 0, payload.length);
                  System.arraycopy(received, index, merged, payload.length, length);
                  // The loop's own increment then lands on the first byte after the payload.
                  index += length - 1;
                  payload = merged;
               }
            }

            return payload;
         }

         return received;
      }
   }

   /**
    * Code 2002 makes the supported operations return 1102 until a status poll sets a different
    * code.
    */
   static void markPoweredOff(DepositDevice device) {
      device.setStatusCode(2002);
   }

   /**
    * Sends data in one write; in tunnel mode it is prefixed with the tunnel header and four bytes:
    * 0, the data length as one byte, 68 and 48. Port errors become 108 when the port is gone, 112
    * on timeout and 111 otherwise. Null data throws 1101.
    */
   final void writeBytes(byte[] data) throws PosException {
      ByteArrayBuilder builder = new ByteArrayBuilder();
      if(data == null) {
         throw new PosException(1101);
      } else {
         try {
            if(this.port.tunnelMode) {
               builder.appendAll(PortConstants.TUNNEL_HEADER);
               byte[] header = new byte[4];
               header[1] = (byte)data.length;
               header[2] = 68;
               header[3] = 48;
               builder.appendAll(header);
            }

            builder.appendAll(data);
            this.port.write(builder.getBytes());
         } catch (PortException e) {
            if(e.getResultCode() == PortException.GONE) {
               throw new PosException(108);
            } else if(e.getResultCode() == PortException.TIMEOUT) {
               throw new PosException(112);
            } else {
               throw new PosException(111);
            }
         }
      }
   }

   /**
    * Sleeps 200 ms only while the monitor flag is set, so it returns at once after disconnect.
    */
   static void sleepWhileMonitoring(DepositDevice device) {
      try {
         if(device.monitorRunning) {
            Thread.sleep(200L);
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Sends ENQ and returns 0 with the single control byte in code[0]. An unrecognised reply or 21
    * leads to EOT and one more ENQ; failing again gives 1302. Port errors are thrown, not
    * returned.
    */
   private int enquire(byte[] code) throws PosException {
      byte[] command = new byte[]{5};
      this.writeBytes(command);

      try {
         Thread.sleep(50L);
      } catch (Exception ignored) {
      }

      int result = parseControlCode(this.readBytes(500), code);
      if(result < 0 || result == 0 && code[0] == 21) {
         try {
            Thread.sleep(100L);
         } catch (Exception ignored) {
         }

         command = new byte[]{4};
         this.writeBytes(command);

         try {
            Thread.sleep(100L);
         } catch (Exception ignored) {
         }

         command = new byte[]{5};
         this.writeBytes(command);

         try {
            Thread.sleep(50L);
         } catch (Exception ignored) {
         }

         result = parseControlCode(this.readBytes(500), code);
      }

      // Also catches a 21 received on the second try, which the first check let through.
      if(result < 0 || code[0] == 21) {
         result = 1302;
      }

      return result;
   }

   // XOR of all bytes except the first and the last
   private static byte checksum(byte[] data) {
      byte sum = 0;

      for(int index = 1; index < data.length - 1; ++index) {
         sum ^= data[index];
      }

      return sum;
   }

   /**
    * dateTime must have at least 14 characters, as both callers supply. Digits go into bytes 5 to
    * 18, then byte 3 and the checksum.
    */
   private int sendDateTime(String dateTime) {
      byte[][] response = new byte[1][0];
      byte[] digits = dateTime.getBytes();
      byte[] command = new byte[]{2, 17, 114, 48, 62, digits[0], digits[1], digits[2], digits[3], digits[4], digits[5], digits[6], digits[7], digits[8], digits[9], digits[10], digits[11], digits[12], digits[13], 3, 0};
      command[command.length - 1] = checksum(command);
      return this.transact(command, response);
   }

   @Override
   public final void setStatusListener(DeviceStatusListener statusListener) {
      this.statusListener = statusListener;
   }

   @Override
   public final void setEventListener(DeviceEventListener eventListener) {
      this.eventListener = eventListener;
   }

   /**
    * Returns 1003 if init fails, leaving no threads running. The running flags are set before each
    * thread starts, and opened only after all three have started.
    */
   @Override
   public final int connect() {
      if(!this.init()) {
         return 1003;
      } else {
         this.monitorRunning = true;
         // Outside tunnel mode a monitor thread is created; in tunnel mode monitorThread stays
         // null and is skipped here and in disconnect.
         if(!this.port.tunnelMode) {
            this.monitorThread = new MonitorThread(this);
         }

         if(this.monitorThread != null) {
            this.monitorThread.start();
         }
         this.readRunning = true;
         this.readThread = new ReadThread(this);
         this.readThread.start();
         this.pollRunning = true;
         this.pollThread = new PollThread(this);
         this.pollThread.start();
         this.opened = true;
         return 0;
      }
   }

   @Override
   public final int beginCashReturn() {
      // Like the other methods that only return 1101, this sends nothing to the device.
      return 1101;
   }

   @Override
   public final int beginDeposit() {
      // Starts a deposit, then clears the cached counts, reads status and reads the deposit
      // counts, all under one hold of port.lock. Clearing cashOutText first makes any non-zero
      // count differ from it. The status read sets the mode from the device, so counts that
      // changed during the deposit queue an event.
      byte[] command = new byte[]{2, 17, 70, 48, 55, 49, 48, 48, 48, 48, 48, 48, 3, 0};
      command[command.length - 1] = checksum(command);
      if(!this.opened) {
         return 1003;
      } else if(this.statusCode == 2002) {
         return 1102;
      } else {
         int error;
         if((error = this.checkDeviceError()) != 0) {
            return error;
         } else {
            int result;
            synchronized(this.port.lock) {
               result = this.transact(command, new byte[1][0]);
               if(result == 0) {
                  this.cashOutText = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
                  this.totalCash = 0;
                  result = this.readStatus(new byte[1], new boolean[1]);
                  if(result == 0) {
                     result = this.updateDepositCounts();
                  }
               }
            }

            return result;
         }
      }
   }

   @Override
   public final int beginDepositOutside() {
      return 1101;
   }

   @Override
   public final int changeMode(int mode) {
      return 1101;
   }

   @Override
   public final int childLock(int lock) {
      return 1101;
   }

   @Override
   public final int close(int type, int option, byte[][] response) {
      return 1101;
   }

   @Override
   public final int closeDataRead(int type, byte[][] response) {
      return 1101;
   }

   @Override
   public final int collect(int type, int option) {
      return 1101;
   }

   @Override
   public final int collectCount(String counts) {
      return 1101;
   }

   /**
    * Refreshes the deposit counts and returns their text in counts[0]; on failure counts[0] stays
    * "".
    */
   @Override
   public final int depositDataRead(String[] counts) {
      counts[0] = "";
      if(!this.opened) {
         return 1003;
      } else if(this.statusCode == 2002) {
         return 1102;
      } else {
         int result;
         if((result = this.checkDeviceError()) != 0) {
            return result;
         } else {
            synchronized(this.port.lock) {
               result = this.updateDepositCounts();
               if(result == 0) {
                  counts[0] = this.cashOutText;
               }
            }

            return result;
         }
      }
   }

   /**
    * Stops each thread and waits up to 1 s for it, then closes the port. The port is dropped only
    * if it reports not alive afterwards. Always returns 0 and clears opened.
    */
   @Override
   public final int disconnect() {
      try {
         this.monitorRunning = false;
         if(this.monitorThread != null) {
            this.monitorThread.join(1000L);
         }
         this.readRunning = false;
         this.readThread.join(1000L);
         this.pollRunning = false;
         this.pollThread.join(1000L);
      } catch (Exception ignored) {
      }

      if(this.port != null) {
         try {
            if(this.port.isAlive()) {
               this.port.close((byte)32);
            }
         } catch (Exception ignored) {
         }

         if(!this.port.isAlive()) {
            this.port = null;
         }
      }

      this.opened = false;
      return 0;
   }

   /**
    * Pays out counts per denomination from the text that CashCountParser parses. A total of 0, or
    * any count above 999 (too wide for the 3-digit fields), returns 1101.
    */
   @Override
   public final int dispenseCash(String cash) {
      CashCountParser parser = new CashCountParser();
      if(!this.opened) {
         return 1003;
      } else if(this.statusCode == 2002) {
         return 1102;
      } else {
         int error;
         if((error = this.checkDeviceError()) != 0) {
            return error;
         } else if(!parser.parse(cash)) {
            return 1101;
         } else if(parser.getTotal() != 0 && parser.getMaxCount() <= 999) {
            byte[] ones = String.format("%04d", parser.getCount(1)).getBytes();
            byte[] fives = String.format("%04d", parser.getCount(5)).getBytes();
            byte[] tens = String.format("%04d", parser.getCount(10)).getBytes();
            byte[] fifties = String.format("%04d", parser.getCount(50)).getBytes();
            byte[] hundreds = String.format("%04d", parser.getCount(100)).getBytes();
            byte[] fiveHundreds = String.format("%04d", parser.getCount(500)).getBytes();
            byte[] thousands = String.format("%03d", parser.getCount(1000)).getBytes();
            byte[] twoThousands = String.format("%03d", parser.getCount(2000)).getBytes();
            byte[] fiveThousands = String.format("%03d", parser.getCount(5000)).getBytes();
            byte[] tenThousands = String.format("%03d", parser.getCount(10000)).getBytes();
            // 5 header bytes, four 3-digit and six 4-digit fields (36 bytes), byte 3 and the
            // checksum: 43 bytes. Fields go from 10000 down to 1, in the same order as the reply
            // that queryCashCounts reads.
            byte[] command = new byte[43];
            command[0] = 2;
            command[1] = 17;
            command[2] = 53;
            command[3] = 50;
            command[4] = 52;
            int index = 5;

            for(int i = 0; i < tenThousands.length; ++i) {
               command[index] = tenThousands[i];
               ++index;
            }

            for(int i = 0; i < fiveThousands.length; ++i) {
               command[index] = fiveThousands[i];
               ++index;
            }

            for(int i = 0; i < twoThousands.length; ++i) {
               command[index] = twoThousands[i];
               ++index;
            }

            for(int i = 0; i < thousands.length; ++i) {
               command[index] = thousands[i];
               ++index;
            }

            for(int i = 0; i < fiveHundreds.length; ++i) {
               command[index] = fiveHundreds[i];
               ++index;
            }

            for(int i = 0; i < hundreds.length; ++i) {
               command[index] = hundreds[i];
               ++index;
            }

            for(int i = 0; i < fifties.length; ++i) {
               command[index] = fifties[i];
               ++index;
            }

            for(int i = 0; i < tens.length; ++i) {
               command[index] = tens[i];
               ++index;
            }

            for(int i = 0; i < fives.length; ++i) {
               command[index] = fives[i];
               ++index;
            }

            for(int i = 0; i < ones.length; ++i) {
               command[index] = ones[i];
               ++index;
            }

            command[index] = 3;
            // The checksum covers everything written before it, including byte 3 at index 41.
            command[index + 1] = checksum(command);
            int result;
            synchronized(this.port.lock) {
               result = this.transact(command, new byte[1][0]);
            }

            return result;
         } else {
            return 1101;
         }
      }
   }

   @Override
   public final int dispenseCashOutside(String cash) {
      return 1101;
   }

   /**
    * Pays out an amount as six ASCII digits; 1500 is sent as "001500". Amounts outside 0 to 999999
    * return 1101.
    */
   @Override
   public final int dispenseChange(int amount) {
      if(!this.opened) {
         return 1003;
      } else if(this.statusCode == 2002) {
         return 1102;
      } else {
         int error;
         if((error = this.checkDeviceError()) != 0) {
            return error;
         } else if(amount >= 0 && amount <= 999999) {
            byte[] digits = String.format("%06d", amount).getBytes();
            // 5 header bytes, 6 digits, byte 3 and the checksum.
            byte[] command = new byte[13];
            command[0] = 2;
            command[1] = 17;
            command[2] = 109;
            command[3] = 48;
            command[4] = 54;
            int index = 5;

            for(int i = 0; i < digits.length; ++i) {
               command[index] = digits[i];
               ++index;
            }

            command[index] = 3;
            command[index + 1] = checksum(command);
            int result;
            synchronized(this.port.lock) {
               result = this.transact(command, new byte[1][0]);
            }

            return result;
         } else {
            return 1101;
         }
      }
   }

   @Override
   public final int dispenseChangeOutside(int amount) {
      return 1101;
   }

   /**
    * Ends a deposit: action 3 sends byte 61 at index 6, actions 1 and 2 send 62. Any other action
    * returns 1101 before the open check. On success the mode goes to 2 and the counts are
    * refreshed.
    */
   @Override
   public final int endDeposit(int action) {
      byte[] command = new byte[]{2, 17, 95, 48, 50, 48, 48, 3, 0};
      if(action != 1 && action != 2 && action != 3) {
         return 1101;
      } else {
         command[5] = 62;
         if(action == 3) {
            command[6] = 61;
         } else {
            command[6] = 62;
         }

         command[command.length - 1] = checksum(command);
         if(!this.opened) {
            return 1003;
         } else if(this.statusCode == 2002) {
            return 1102;
         } else {
            int result;
            if((result = this.checkDeviceError()) != 0) {
               return result;
            } else {
               synchronized(this.port.lock) {
                  byte[][] response = new byte[1][0];
                  result = this.transact(command, response);
                  if(result == 0) {
                     // Mode returns to 2 before the counts are read, so the final counts update
                     // cashOutText without queuing a deposit event.
                     this.setMode(2);
                     result = this.updateDepositCounts();
                  }
               }

               return result;
            }
         }
      }
   }

   /**
    * Sends the same command as endDeposit with byte 60 at index 6. Setting mode 3 before the
    * refresh lets changed counts queue a deposit event, and readStatus keeps mode 3 while the
    * device reports idle.
    */
   @Override
   public final int fixDeposit() {
      byte[] command = new byte[]{2, 17, 95, 48, 50, 48, 48, 3, 0};
      byte[][] response = new byte[1][0];
      command[5] = 62;
      command[6] = 60;
      command[command.length - 1] = checksum(command);
      if(!this.opened) {
         return 1003;
      } else if(this.statusCode == 2002) {
         return 1102;
      } else {
         int result;
         if((result = this.checkDeviceError()) != 0) {
            return result;
         } else {
            synchronized(this.port.lock) {
               result = this.transact(command, response);
               if(result == 0) {
                  this.setMode(3);
                  result = this.updateDepositCounts();
               }
            }

            return result;
         }
      }
   }

   @Override
   public final int getDeviceFunction() {
      return this.deviceFunction;
   }

   @Override
   public final int memoryClear(int type) {
      return 1101;
   }

   @Override
   public final int openDrawer(int drawer) {
      return 1101;
   }

   @Override
   public final int pauseDeposit() {
      return 1101;
   }

   /**
    * Reads the stored cash counts; discrepancy[0] is always false here.
    */
   @Override
   public final int readCashCounts(String[] counts, boolean[] discrepancy) {
      counts[0] = "";
      discrepancy[0] = false;
      if(!this.opened) {
         return 1003;
      } else if(this.statusCode == 2002) {
         return 1102;
      } else {
         int result;
         if((result = this.checkDeviceError()) != 0) {
            return result;
         } else {
            synchronized(this.port.lock) {
               result = this.queryCashCounts(counts, discrepancy);
            }

            return result;
         }
      }
   }

   @Override
   public final int readDepositMode(int[] mode) {
      mode[0] = 0;
      return 1101;
   }

   /**
    * Unlike the other operations, this skips checkDeviceError, so it still runs while a jam or
    * alarm is latched.
    */
   @Override
   public final int reset() {
      // Precomputed checksum: 17^48^48^48^3 = 34.
      byte[] command = new byte[]{2, 17, 48, 48, 48, 3, 34};
      if(!this.opened) {
         return 1003;
      } else if(this.statusCode == 2002) {
         return 1102;
      } else {
         int result;
         synchronized(this.port.lock) {
            byte[][] response = new byte[1][0];
            result = this.transact(command, response);
         }

         return result;
      }
   }

   @Override
   public final int restartDeposit() {
      return 1101;
   }

   @Override
   public final int sendCommand(byte[] command, byte[][] response) {
      response[0] = new byte[0];
      if(!this.opened) {
         return 1003;
      } else if(this.statusCode == 2002) {
         return 1102;
      } else {
         int result;
         synchronized(this.port.lock) {
            // A lone ENQ byte goes through enquire, which returns one control byte; any other
            // command goes through transact and gets a framed reply.
            if(command.length == 1 && command[0] == 5) {
               try {
                  byte[] code = new byte[1];
                  result = this.enquire(code);
                  if(result != 0) {
                     return result;
                  }

                  response[0] = new byte[]{code[0]};
               } catch (Exception e) {
                  // PosException from the port inside enquire is mapped to 1302 here.
                  return 1302;
               }
            } else {
               result = this.transact(command, response);
            }
         }

         return result;
      }
   }

   @Override
   public final int setDepositMode(int mode) {
      return 1101;
   }

   @Override
   public final int setDeviceFunction(int deviceFunction) {
      this.deviceFunction = deviceFunction;
      return 0;
   }

   @Override
   public final int sswSet(int type, int option, int value) {
      return 1101;
   }

   @Override
   public final int supply() {
      return 1101;
   }

   @Override
   public final int supplyCounts(int type, String[] counts) {
      counts[0] = "";
      return 1101;
   }

   /**
    * Accepts a 10-character time, which gets "00" seconds appended, or a 12-character one, with a
    * two-digit year. Strict parsing rejects out-of-range fields with 1101. The time is rewritten
    * with a four-digit year, giving the 14 digits that sendDateTime needs.
    */
   @Override
   public final int timeSet(String time) {
      if(!this.opened) {
         return 1003;
      } else if(this.statusCode == 2002) {
         return 1102;
      } else {
         int result;
         if((result = this.checkDeviceError()) != 0) {
            return result;
         } else {
            int length = time.length();
            if(length != 10) {
               if(length != 12) {
                  return 1101;
               }
            } else {
               time = time + "00";
            }

            String dateTime;
            try {
               SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
               format.setLenient(false);
               Date date = format.parse(time);
               dateTime = (new SimpleDateFormat("yyyyMMddHHmmss")).format(date);
            } catch (Exception e) {
               return 1101;
            }

            synchronized(this.port.lock) {
               result = this.sendDateTime(dateTime);
            }

            return result;
         }
      }
   }
}
