/*
 * Drives a Bluetooth peripheral whose replies report fingerprint capture and matching, magnetic
 * stripe data, smart card access and printer status, by building byte command frames and sending
 * them over a ClientBluetoothConnection. StartConnection creates the connection and registers an
 * inner callback object; every reply then flows through onCommandReceived into ParseData, which
 * dispatches on a status byte and, for status 0x00, on an identifier byte, to the DeviceCallBacks
 * given by the caller. Template and memory card frames carry a two-byte checksum from
 * ComputeCrc16, which reads two 256-entry tables filled by the constructor. CPU card reads and
 * writes run as a chain: each reply advances smardCardCommand and sends the next select, create,
 * read or write command, using slot, file and data fields stored when the operation began.
 */
package mmsl.DeviceUtility;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import mmsl.DeviceUtility.BluetoothLibrary.ConnectionCallback;
import mmsl.DeviceUtility.BluetoothLibrary.ConnectionCommand;
import mmsl.DeviceUtility.BluetoothLibrary.bluetooth.BluetoothConnection;
import mmsl.DeviceUtility.BluetoothLibrary.bluetooth.ClientBluetoothConnection;

/**
 * One instance serves one connection, and the CPU card fields below hold the progress of a single
 * card operation, so starting a second card operation before the first finishes overwrites them.
 */
public class DeviceBluetoothCommunication {
   
   /**
    * Set to STATE_NONE when a connection starts or fails and to STATE_CONNECTED by the connect
    * callback; nothing in this class reads it, so it is there for callers to poll.
    */
   public int mState;
   /**
    * Created by StartConnection; every send method dereferences it, so any command issued before
    * StartConnection throws a NullPointerException.
    */
   private BluetoothConnection mConnection;
   /**
    * Receives every result decoded in ParseData; stored by StartConnection before the connection
    * starts so early callbacks can reach it.
    */
   private DeviceCallBacks mCallBacks;
   /**
    * Code of the last GetTemplate or single-template MatchTemplate request; ParseData treats a
    * success reply whose identifier equals it as a template.
    */
   private  byte templatecode;
   /**
    * Current step of the CPU card chain; ParseData switches on it for each 0x2E reply to choose
    * the next command.
    */
   private SmardCardCommand smardCardCommand;
   /**
    * Each CPU card operation sets one of these flags and clears the other; they decide whether a
    * failed select leads to creating the file (write) or to ending with an error (read).
    */
   private boolean SC_Write_Flag = false;
   private boolean SC_Read_Flag = false;
   /**
    * Slot used by the chained CPU card commands; Read_From_CPU takes it from here rather than from
    * a parameter, and it stays 1 until a CPU card operation stores its own.
    */
   private int SlotNumber = 1;
   /**
    * Payload held until the EF select succeeds, then passed to write_To_CPU.
    */
   private byte[] data;
   /**
    * FileID and MaxBytesinFile are copied from the read or write call and reused by every later
    * select, create and read step; both go out as single bytes, so only their low byte is sent.
    */
   private byte FileID ;
   private int MaxBytesinFile = 0;
   // Constants that indicate the current connection state
   public static final int STATE_NONE = 0;       // we're doing nothing
   public static final int STATE_CONNECTED = 3;  // now connected to a remote device
  
   /**
    * Indexed by the running high byte XOR the next data byte; gives the new low byte in
    * ComputeCrc16.
    */
   private int[] LOOKUP1 = new int[256];
   /**
    * Indexed the same way; its entry is XORed with the old low byte to give the new high byte.
    */
   private int[] LOOKUP2 = new int[256];
   
   /**
    * Text built by ParsenShow through AppendText; ParseData clears it before each magnetic stripe
    * reply and hands the result to onMSRDataRecieved.
    */
   String msg = "";

   // Fills the CRC16 lookup tables
   public DeviceBluetoothCommunication()
   {
      // Entries not assigned here, such as index 0, keep Java's default of 0, which ComputeCrc16
      // then reads as a normal table value.
      LOOKUP1[1]=33;
      LOOKUP1[2]=66;
      LOOKUP1[3]=99;
      LOOKUP1[4]=132;
      LOOKUP1[5]=165;
      LOOKUP1[6]=198;
      LOOKUP1[7]=231;
      LOOKUP1[8]=8;
      LOOKUP1[9]=41;
      LOOKUP1[10]=74;
      LOOKUP1[11]=107;
      LOOKUP1[12]=140;
      LOOKUP1[13]=173;
      LOOKUP1[14]=206;
      LOOKUP1[15]=239;
      LOOKUP1[16]=49;
      LOOKUP1[17]=16;
      LOOKUP1[18]=115;
      LOOKUP1[19]=82;
      LOOKUP1[20]=181;
      LOOKUP1[21]=148;
      LOOKUP1[22]=247;
      LOOKUP1[23]=214;
      LOOKUP1[24]=57;
      LOOKUP1[25]=24;
      LOOKUP1[26]=123;
      LOOKUP1[27]=90;
      LOOKUP1[28]=189;
      LOOKUP1[29]=156;
      LOOKUP1[30]=255;
      LOOKUP1[31]=222;
      LOOKUP1[32]=98;
      LOOKUP1[33]=67;
      LOOKUP1[34]=32;
      LOOKUP1[35]=1;
      LOOKUP1[36]=230;
      LOOKUP1[37]=199;
      LOOKUP1[38]=164;
      LOOKUP1[39]=133;
      LOOKUP1[40]=106;
      LOOKUP1[41]=75;
      LOOKUP1[42]=40;
      LOOKUP1[43]=9;
      LOOKUP1[44]=238;
      LOOKUP1[45]=207;
      LOOKUP1[46]=172;
      LOOKUP1[47]=141;
      LOOKUP1[48]=83;
      LOOKUP1[49]=114;
      LOOKUP1[50]=17;
      LOOKUP1[51]=48;
      LOOKUP1[52]=215;
      LOOKUP1[53]=246;
      LOOKUP1[54]=149;
      LOOKUP1[55]=180;
      LOOKUP1[56]=91;
      LOOKUP1[57]=122;
      LOOKUP1[58]=25;
      LOOKUP1[59]=56;
      LOOKUP1[60]=223;
      LOOKUP1[61]=254;
      LOOKUP1[62]=157;
      LOOKUP1[63]=188;
      LOOKUP1[64]=196;
      LOOKUP1[65]=229;
      LOOKUP1[66]=134;
      LOOKUP1[67]=167;
      LOOKUP1[68]=64;
      LOOKUP1[69]=97;
      LOOKUP1[70]=2;
      LOOKUP1[71]=35;
      LOOKUP1[72]=204;
      LOOKUP1[73]=237;
      LOOKUP1[74]=142;
      LOOKUP1[75]=175;
      LOOKUP1[76]=72;
      LOOKUP1[77]=105;
      LOOKUP1[78]=10;
      LOOKUP1[79]=43;
      LOOKUP1[80]=245;
      LOOKUP1[81]=212;
      LOOKUP1[82]=183;
      LOOKUP1[83]=150;
      LOOKUP1[84]=113;
      LOOKUP1[85]=80;
      LOOKUP1[86]=51;
      LOOKUP1[87]=18;
      LOOKUP1[88]=253;
      LOOKUP1[89]=220;
      LOOKUP1[90]=191;
      LOOKUP1[91]=158;
      LOOKUP1[92]=121;
      LOOKUP1[93]=88;
      LOOKUP1[94]=59;
      LOOKUP1[95]=26;
      LOOKUP1[96]=166;
      LOOKUP1[97]=135;
      LOOKUP1[98]=228;
      LOOKUP1[99]=197;
      LOOKUP1[100]=34;
      LOOKUP1[101]=3;
      LOOKUP1[102]=96;
      LOOKUP1[103]=65;
      LOOKUP1[104]=174;
      LOOKUP1[105]=143;
      LOOKUP1[106]=236;
      LOOKUP1[107]=205;
      LOOKUP1[108]=42;
      LOOKUP1[109]=11;
      LOOKUP1[110]=104;
      LOOKUP1[111]=73;
      LOOKUP1[112]=151;
      LOOKUP1[113]=182;
      LOOKUP1[114]=213;
      LOOKUP1[115]=244;
      LOOKUP1[116]=19;
      LOOKUP1[117]=50;
      LOOKUP1[118]=81;
      LOOKUP1[119]=112;
      LOOKUP1[120]=159;
      LOOKUP1[121]=190;
      LOOKUP1[122]=221;
      LOOKUP1[123]=252;
      LOOKUP1[124]=27;
      LOOKUP1[125]=58;
      LOOKUP1[126]=89;
      LOOKUP1[127]=120;
      LOOKUP1[128]=136;
      LOOKUP1[129]=169;
      LOOKUP1[130]=202;
      LOOKUP1[131]=235;
      LOOKUP1[132]=12;
      LOOKUP1[133]=45;
      LOOKUP1[134]=78;
      LOOKUP1[135]=111;
      LOOKUP1[136]=128;
      LOOKUP1[137]=161;
      LOOKUP1[138]=194;
      LOOKUP1[139]=227;
      LOOKUP1[140]=4;
      LOOKUP1[141]=37;
      LOOKUP1[142]=70;
      LOOKUP1[143]=103;
      LOOKUP1[144]=185;
      LOOKUP1[145]=152;
      LOOKUP1[146]=251;
      LOOKUP1[147]=218;
      LOOKUP1[148]=61;
      LOOKUP1[149]=28;
      LOOKUP1[150]=127;
      LOOKUP1[151]=94;
      LOOKUP1[152]=177;
      LOOKUP1[153]=144;
      LOOKUP1[154]=243;
      LOOKUP1[155]=210;
      LOOKUP1[156]=53;
      LOOKUP1[157]=20;
      LOOKUP1[158]=119;
      LOOKUP1[159]=86;
      LOOKUP1[160]=234;
      LOOKUP1[161]=203;
      LOOKUP1[162]=168;
      LOOKUP1[163]=137;
      LOOKUP1[164]=110;
      LOOKUP1[165]=79;
      LOOKUP1[166]=44;
      LOOKUP1[167]=13;
      LOOKUP1[168]=226;
      LOOKUP1[169]=195;
      LOOKUP1[170]=160;
      LOOKUP1[171]=129;
      LOOKUP1[172]=102;
      LOOKUP1[173]=71;
      LOOKUP1[174]=36;
      LOOKUP1[175]=5;
      LOOKUP1[176]=219;
      LOOKUP1[177]=250;
      LOOKUP1[178]=153;
      LOOKUP1[179]=184;
      LOOKUP1[180]=95;
      LOOKUP1[181]=126;
      LOOKUP1[182]=29;
      LOOKUP1[183]=60;
      LOOKUP1[184]=211;
      LOOKUP1[185]=242;
      LOOKUP1[186]=145;
      LOOKUP1[187]=176;
      LOOKUP1[188]=87;
      LOOKUP1[189]=118;
      LOOKUP1[190]=21;
      LOOKUP1[191]=52;
      LOOKUP1[192]=76;
      LOOKUP1[193]=109;
      LOOKUP1[194]=14;
      LOOKUP1[195]=47;
      LOOKUP1[196]=200;
      LOOKUP1[197]=233;
      LOOKUP1[198]=138;
      LOOKUP1[199]=171;
      LOOKUP1[200]=68;
      LOOKUP1[201]=101;
      LOOKUP1[202]=6;
      LOOKUP1[203]=39;
      LOOKUP1[204]=192;
      LOOKUP1[205]=225;
      LOOKUP1[206]=130;
      LOOKUP1[207]=163;
      LOOKUP1[208]=125;
      LOOKUP1[209]=92;
      LOOKUP1[210]=63;
      LOOKUP1[211]=30;
      LOOKUP1[212]=249;
      LOOKUP1[213]=216;
      LOOKUP1[214]=187;
      LOOKUP1[215]=154;
      LOOKUP1[216]=117;
      LOOKUP1[217]=84;
      LOOKUP1[218]=55;
      LOOKUP1[219]=22;
      LOOKUP1[220]=241;
      LOOKUP1[221]=208;
      LOOKUP1[222]=179;
      LOOKUP1[223]=146;
      LOOKUP1[224]=46;
      LOOKUP1[225]=15;
      LOOKUP1[226]=108;
      LOOKUP1[227]=77;
      LOOKUP1[228]=170;
      LOOKUP1[229]=139;
      LOOKUP1[230]=232;
      LOOKUP1[231]=201;
      LOOKUP1[232]=38;
      LOOKUP1[233]=7;
      LOOKUP1[234]=100;
      LOOKUP1[235]=69;
      LOOKUP1[236]=162;
      LOOKUP1[237]=131;
      LOOKUP1[238]=224;
      LOOKUP1[239]=193;
      LOOKUP1[240]=31;
      LOOKUP1[241]=62;
      LOOKUP1[242]=93;
      LOOKUP1[243]=124;
      LOOKUP1[244]=155;
      LOOKUP1[245]=186;
      LOOKUP1[246]=217;
      LOOKUP1[247]=248;
      LOOKUP1[248]=23;
      LOOKUP1[249]=54;
      LOOKUP1[250]=85;
      LOOKUP1[251]=116;
      LOOKUP1[252]=147;
      LOOKUP1[253]=178;
      LOOKUP1[254]=209;
      LOOKUP1[255]=240;
      
      // Both tables share one index in ComputeCrc16, so an edit to one entry changes the checksum
      // of any data that reaches that index.
      LOOKUP2[1]=16;
      LOOKUP2[2]=32;
      LOOKUP2[3]=48;
      LOOKUP2[4]=64;
      LOOKUP2[5]=80;
      LOOKUP2[6]=96;
      LOOKUP2[7]=112;
      LOOKUP2[8]=129;
      LOOKUP2[9]=145;
      LOOKUP2[10]=161;
      LOOKUP2[11]=177;
      LOOKUP2[12]=193;
      LOOKUP2[13]=209;
      LOOKUP2[14]=225;
      LOOKUP2[15]=241;
      LOOKUP2[16]=18;
      LOOKUP2[17]=2;
      LOOKUP2[18]=50;
      LOOKUP2[19]=34;
      LOOKUP2[20]=82;
      LOOKUP2[21]=66;
      LOOKUP2[22]=114;
      LOOKUP2[23]=98;
      LOOKUP2[24]=147;
      LOOKUP2[25]=131;
      LOOKUP2[26]=179;
      LOOKUP2[27]=163;
      LOOKUP2[28]=211;
      LOOKUP2[29]=195;
      LOOKUP2[30]=243;
      LOOKUP2[31]=227;
      LOOKUP2[32]=36;
      LOOKUP2[33]=52;
      LOOKUP2[34]=4;
      LOOKUP2[35]=20;
      LOOKUP2[36]=100;
      LOOKUP2[37]=116;
      LOOKUP2[38]=68;
      LOOKUP2[39]=84;
      LOOKUP2[40]=165;
      LOOKUP2[41]=181;
      LOOKUP2[42]=133;
      LOOKUP2[43]=149;
      LOOKUP2[44]=229;
      LOOKUP2[45]=245;
      LOOKUP2[46]=197;
      LOOKUP2[47]=213;
      LOOKUP2[48]=54;
      LOOKUP2[49]=38;
      LOOKUP2[50]=22;
      LOOKUP2[51]=6;
      LOOKUP2[52]=118;
      LOOKUP2[53]=102;
      LOOKUP2[54]=86;
      LOOKUP2[55]=70;
      LOOKUP2[56]=183;
      LOOKUP2[57]=167;
      LOOKUP2[58]=151;
      LOOKUP2[59]=135;
      LOOKUP2[60]=247;
      LOOKUP2[61]=231;
      LOOKUP2[62]=215;
      LOOKUP2[63]=199;
      LOOKUP2[64]=72;
      LOOKUP2[65]=88;
      LOOKUP2[66]=104;
      LOOKUP2[67]=120;
      LOOKUP2[68]=8;
      LOOKUP2[69]=24;
      LOOKUP2[70]=40;
      LOOKUP2[71]=56;
      LOOKUP2[72]=201;
      LOOKUP2[73]=217;
      LOOKUP2[74]=233;
      LOOKUP2[75]=249;
      LOOKUP2[76]=137;
      LOOKUP2[77]=153;
      LOOKUP2[78]=169;
      LOOKUP2[79]=185;
      LOOKUP2[80]=90;
      LOOKUP2[81]=74;
      LOOKUP2[82]=122;
      LOOKUP2[83]=106;
      LOOKUP2[84]=26;
      LOOKUP2[85]=10;
      LOOKUP2[86]=58;
      LOOKUP2[87]=42;
      LOOKUP2[88]=219;
      LOOKUP2[89]=203;
      LOOKUP2[90]=251;
      LOOKUP2[91]=235;
      LOOKUP2[92]=155;
      LOOKUP2[93]=139;
      LOOKUP2[94]=187;
      LOOKUP2[95]=171;
      LOOKUP2[96]=108;
      LOOKUP2[97]=124;
      LOOKUP2[98]=76;
      LOOKUP2[99]=92;
      LOOKUP2[100]=44;
      LOOKUP2[101]=60;
      LOOKUP2[102]=12;
      LOOKUP2[103]=28;
      LOOKUP2[104]=237;
      LOOKUP2[105]=253;
      LOOKUP2[106]=205;
      LOOKUP2[107]=221;
      LOOKUP2[108]=173;
      LOOKUP2[109]=189;
      LOOKUP2[110]=141;
      LOOKUP2[111]=157;
      LOOKUP2[112]=126;
      LOOKUP2[113]=110;
      LOOKUP2[114]=94;
      LOOKUP2[115]=78;
      LOOKUP2[116]=62;
      LOOKUP2[117]=46;
      LOOKUP2[118]=30;
      LOOKUP2[119]=14;
      LOOKUP2[120]=255;
      LOOKUP2[121]=239;
      LOOKUP2[122]=223;
      LOOKUP2[123]=207;
      LOOKUP2[124]=191;
      LOOKUP2[125]=175;
      LOOKUP2[126]=159;
      LOOKUP2[127]=143;
      LOOKUP2[128]=145;
      LOOKUP2[129]=129;
      LOOKUP2[130]=177;
      LOOKUP2[131]=161;
      LOOKUP2[132]=209;
      LOOKUP2[133]=193;
      LOOKUP2[134]=241;
      LOOKUP2[135]=225;
      LOOKUP2[136]=16;
      
      LOOKUP2[138]=48;
      LOOKUP2[139]=32;
      LOOKUP2[140]=80;
      LOOKUP2[141]=64;
      LOOKUP2[142]=112;
      LOOKUP2[143]=96;
      LOOKUP2[144]=131;
      LOOKUP2[145]=147;
      LOOKUP2[146]=163;
      LOOKUP2[147]=179;
      LOOKUP2[148]=195;
      LOOKUP2[149]=211;
      LOOKUP2[150]=227;
      LOOKUP2[151]=243;
      LOOKUP2[152]=2;
      LOOKUP2[153]=18;
      LOOKUP2[154]=34;
      LOOKUP2[155]=50;
      LOOKUP2[156]=66;
      LOOKUP2[157]=82;
      LOOKUP2[158]=98;
      LOOKUP2[159]=114;
      LOOKUP2[160]=181;
      LOOKUP2[161]=165;
      LOOKUP2[162]=149;
      LOOKUP2[163]=133;
      LOOKUP2[164]=245;
      LOOKUP2[165]=229;
      LOOKUP2[166]=213;
      LOOKUP2[167]=197;
      LOOKUP2[168]=52;
      LOOKUP2[169]=36;
      LOOKUP2[170]=20;
      LOOKUP2[171]=4;
      LOOKUP2[172]=116;
      LOOKUP2[173]=100;
      LOOKUP2[174]=84;
      LOOKUP2[175]=68;
      LOOKUP2[176]=167;
      LOOKUP2[177]=183;
      LOOKUP2[178]=135;
      LOOKUP2[179]=151;
      LOOKUP2[180]=231;
      LOOKUP2[181]=247;
      LOOKUP2[182]=199;
      LOOKUP2[183]=215;
      LOOKUP2[184]=38;
      LOOKUP2[185]=54;
      LOOKUP2[186]=6;
      LOOKUP2[187]=22;
      LOOKUP2[188]=102;
      LOOKUP2[189]=118;
      LOOKUP2[190]=70;
      LOOKUP2[191]=86;
      LOOKUP2[192]=217;
      LOOKUP2[193]=201;
      LOOKUP2[194]=249;
      LOOKUP2[195]=233;
      LOOKUP2[196]=153;
      LOOKUP2[197]=137;
      LOOKUP2[198]=185;
      LOOKUP2[199]=169;
      LOOKUP2[200]=88;
      LOOKUP2[201]=72;
      LOOKUP2[202]=120;
      LOOKUP2[203]=104;
      LOOKUP2[204]=24;
      LOOKUP2[205]=8;
      LOOKUP2[206]=56;
      LOOKUP2[207]=40;
      LOOKUP2[208]=203;
      LOOKUP2[209]=219;
      LOOKUP2[210]=235;
      LOOKUP2[211]=251;
      LOOKUP2[212]=139;
      LOOKUP2[213]=155;
      LOOKUP2[214]=171;
      LOOKUP2[215]=187;
      LOOKUP2[216]=74;
      LOOKUP2[217]=90;
      LOOKUP2[218]=106;
      LOOKUP2[219]=122;
      LOOKUP2[220]=10;
      LOOKUP2[221]=26;
      LOOKUP2[222]=42;
      LOOKUP2[223]=58;
      LOOKUP2[224]=253;
      LOOKUP2[225]=237;
      LOOKUP2[226]=221;
      LOOKUP2[227]=205;
      LOOKUP2[228]=189;
      LOOKUP2[229]=173;
      LOOKUP2[230]=157;
      LOOKUP2[231]=141;
      LOOKUP2[232]=124;
      LOOKUP2[233]=108;
      LOOKUP2[234]=92;
      LOOKUP2[235]=76;
      LOOKUP2[236]=60;
      LOOKUP2[237]=44;
      LOOKUP2[238]=28;
      LOOKUP2[239]=12;
      LOOKUP2[240]=239;
      LOOKUP2[241]=255;
      LOOKUP2[242]=207;
      LOOKUP2[243]=223;
      LOOKUP2[244]=175;
      LOOKUP2[245]=191;
      LOOKUP2[246]=143;
      LOOKUP2[247]=159;
      LOOKUP2[248]=110;
      LOOKUP2[249]=126;
      LOOKUP2[250]=78;
      LOOKUP2[251]=94;
      LOOKUP2[252]=46;
      LOOKUP2[253]=62;
      LOOKUP2[254]=14;
      LOOKUP2[255]=30;
  
   }

   /**
    * Stores the callbacks and resets mState before building the connection, so the connect
    * callbacks find mCallBacks in place; the outcome arrives asynchronously through
    * DeviceBluetoothCallbacks.
    */
   public void StartConnection(BluetoothDevice Device , DeviceCallBacks CallBacks)
   {
      mCallBacks = CallBacks;
      mState = STATE_NONE;
      mConnection = new ClientBluetoothConnection(new DeviceBluetoothCallbacks(), true, Device);
      mConnection.startConnection();
   }
   
   /**
    * Needs StartConnection to have run; mState is not changed here.
    */
   public void StopConnection()
   {
      mConnection.stopConnection();
   }
   
   /**
    * match templates present on device.
    * @param timeout
    * @param numberoftemplate
    * @param templatecode
    * @param templatedata
    */
   public void MatchTemplate(long timeout, int numberoftemplate, List<Byte> templatecode, List<byte[]> templatedata)
   {
      // count walks templatecode in step with the iterator over templatedata, so templatecode
      // needs at least as many entries as templatedata.
      int count = 0;
      byte lengthlsb;
      byte lengthmsb;
      byte[] header;
      byte[] crc;
      byte  templatelsb;
      byte templatemsb;
      // Only the low 16 bits of timeout are sent, low byte first; 3000 (0x0BB8) becomes 0xB8 then
      // 0x0B.
      byte timeoutlsb = (byte)(timeout & 0xff);
      byte timeoutmsb = (byte)((timeout & 0xff00) >> 8);
      ListIterator<byte[]> litr = templatedata.listIterator();
      ArrayList<Byte> cmddata = new ArrayList<Byte>();
   
      cmddata.add(timeoutlsb);
      cmddata.add(timeoutmsb);
      // numberoftemplate is sent as given, cut to one byte, and is not compared with
      // templatedata.size().
      cmddata.add((byte) numberoftemplate);
      // Each template is appended as its code, its length low then high byte, then its bytes; with
      // no templates the payload is just the three bytes above.
      if(templatedata.size() > 0)
      {
         while(litr.hasNext())
         {
            byte[] data = litr.next();
            cmddata.add(templatecode.get(count));
            count++;
            templatelsb = (byte)(data.length & 0xff);
            cmddata.add(templatelsb);
            templatemsb = (byte)((data.length & 0xff00) >> 8);
            cmddata.add(templatemsb);
            for (byte bdata : data)
               cmddata.add(bdata);
         }
      }
      // The length field counts only the payload, not the four header bytes or the two checksum
      // bytes; one 300-byte template gives 3 + 3 + 300 = 306 (0x0132), sent as 0x32, 0x01.
      lengthlsb = (byte)(cmddata.size() & 0xff);
      lengthmsb = (byte)((cmddata.size() & 0xff00) >> 8);
      header = new byte[] { 0x1B, 0x74, lengthlsb, lengthmsb };
      byte[] array = new byte[cmddata.size()];
      for(int i=0; i<cmddata.size(); i++)
         array[i] = cmddata.get(i);
      // Frame layout is header, payload, then the checksum of the payload alone, so a 306-byte
      // payload yields a 312-byte frame.
      byte[] buffer = new byte[header.length + array.length + 2];
      crc = ComputeCrc16(array, array.length);
      System.arraycopy(header, 0, buffer, 0, header.length);
      System.arraycopy(array, 0, buffer, header.length , array.length);
      System.arraycopy(crc, 0, buffer, header.length + array.length,  crc.length);    
      mConnection.sendData(buffer, 0);
   }
   
   /**
    * match templates present on device.
    * @param timeout
    * @param numberoftemplate
    * @param type
    * @param templatedata
    */
   public void MatchTemplate(long timeout, int numberoftemplate, TemplateType type, byte[] templatedata)
   {
      // Unlike the list overload, this one writes the templatecode field, so a later template
      // reply is matched against the code chosen here.
      byte timeoutlsb = (byte)(timeout & 0xff);
      byte timeoutmsb = (byte)((timeout & 0xff00) >> 8);
      // 65 remains if type matches none of the cases below; a null type throws a
      // NullPointerException at the switch.
      templatecode = 65;
      switch(type)
      {
      case PK_COMP:
         templatecode = 2;
         break;
      case PK_COMP_NORM:
         templatecode = 55;
         break;
      case PK_MAT:
         templatecode = 3;
         break;
      case PK_MAT_NORM:
         templatecode = 53;
         break;
      case ANSI_378:
         templatecode = 65;
         break;
      case ISO_FMC_NS:
         templatecode = 109;
         break;
      case ISO_FMC_CS:
         templatecode = 108;
         break;
      case ISO_FMR:
         templatecode = 110;
         break;
      case MINEX_A:
         templatecode = 111;
         break;
      case DIN_V66400_UNORDERED:
         templatecode = 125;
         break;
      case DIN_V66400_ORDERED:
         templatecode = 126;
         break;
      case ISO_FMC_CS_AA:
         templatecode = 127;
         break;
      }
      // The six fixed payload bytes are timeout (2), template count, template code and template
      // length (2); a 500-byte template gives 506 (0x01FA), sent as 0xFA, 0x01.
      int length = templatedata.length + 6;
      byte lengthlsb = (byte)(length & 0xff);
      byte lengthmsb = (byte)((length & 0xff00) >> 8);
      byte[] header = new byte[] { 0x1B, 0x74, lengthlsb, lengthmsb };
      byte[] bufdata = new byte[templatedata.length + 6];
      bufdata[0] = timeoutlsb;
      bufdata[1] = timeoutmsb;
      bufdata[2] = (byte) numberoftemplate;
      bufdata[3] = templatecode;
      bufdata[4] = (byte) (templatedata.length & 0xff);
      bufdata[5] = (byte)((templatedata.length & 0xff00) >> 8);
      System.arraycopy(templatedata, 0, bufdata, 6, templatedata.length);
      // Same frame shape as the list overload: four header bytes, payload, then two checksum bytes
      // computed over the payload only.
      byte[] buffer = new byte[header.length + bufdata.length + 2];
      byte[] crc = ComputeCrc16(bufdata, bufdata.length);
      System.arraycopy(header, 0, buffer, 0, header.length);
      System.arraycopy(bufdata, 0, buffer, header.length , bufdata.length);
      System.arraycopy(crc, 0, buffer, header.length + bufdata.length,  crc.length);    
      mConnection.sendData(buffer, 0);
   }
   
   /**
    * Fixed command with only the slot filled in; byte 3 (0x15 = 21) counts the bytes from index 5
    * to the end, so editing the array means updating it. When its reply carries 0x9000, ParseData
    * moves on to selecting the MF.
    */
   private void CreateMF(int slotnumber)
   {
        byte[] create_mf_command = new byte[] {0x1B, 0x2E, (byte) slotnumber, 0x15, 0x00, 0x00, (byte) 0xE0, 0x00, 0x00, 0x10, 0x62, 0x0E, (byte) 0x82, 0x01, 0x38, (byte) 0x83, 0x02, 0x3F, 0x00, (byte) 0x84, 0x05, 0x4D, 0x45, 0x54, 0x53, 0x4C};//MF Name is METSL
        
        mConnection.sendData(create_mf_command, 0);
        
   }
   
   /**
    * Byte 3 (0x07) counts the seven bytes from index 5 on; this command both starts a CPU card
    * read or write and repeats after CreateMF succeeds.
    */
   private void SelectMF(int slotnumber)
   {
        byte[] Select_MF_Command = new byte[] {0x1B, 0x2E, (byte) slotnumber, 0x07, 0x00, 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00};
        mConnection.sendData(Select_MF_Command, 0);
   }
   
   /**
    * maxbytesinfile and fileid each take one byte, at indexes 15 and 23; byte 3 (0x13 = 19) counts
    * indexes 5 to 23.
    */
   private void createEF(int slotnumber, int maxbytesinfile, int fileid)
   {
        byte[] Create_EF_User_ID_Command = new byte[] {0x1B, 0x2E, (byte) slotnumber, 0x13, 0x00, 0x00, (byte) 0xE0, 0x00, 0x00, 0x0E, 0x62, 0x0C, (byte) 0x80, 0x02, 0x00, (byte) maxbytesinfile, (byte)0x82, 0x02, 0x01, 0x01, (byte) 0x83, 0x02, 0x30, (byte) fileid};
        mConnection.sendData(Create_EF_User_ID_Command, 0);
   }
   
   /**
    * fileid fills the last byte, after 0x30; sent after a successful MF select or EF creation.
    */
   private void SelectEF(int slotnumber, int fileid)
   {
        byte[] Select_EF_User_ID_Command = new byte[] {0x1B, 0x2E, (byte) slotnumber, 0x07, 0x00, 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x30, (byte) fileid};
        mConnection.sendData(Select_EF_User_ID_Command, 0);
   }
   
   
   /**
    * Frame is 11 fixed bytes then data. Bytes 3 and 4 hold Length + 6, the count from index 5 to
    * the end; byte 9 holds Length + 1 because byte 10, the data length, is sent ahead of the data.
    * For 10 data bytes the frame is 21 bytes with 16, 0 at bytes 3 and 4, 11 at byte 9 and 10 at
    * byte 10; bytes 9 and 10 keep only the low byte of their values.
    */
   private void write_To_CPU(int slotnumber, byte[] data)
   {
        int Length = data.length;
        byte[] User_ID_Write_Command = new byte[Length+11];
        User_ID_Write_Command[0] = 0x1B;
        User_ID_Write_Command[1] = 0x2E;
        User_ID_Write_Command[2] = (byte) slotnumber;
        User_ID_Write_Command[3] = (byte) (Length+6);
        User_ID_Write_Command[4] = (byte) ((Length+6) >> 8);
        User_ID_Write_Command[5] = 0x00;
        User_ID_Write_Command[6] = (byte) 0xD6;
        User_ID_Write_Command[7] = 0x00;
        User_ID_Write_Command[8] = 0x00;
        User_ID_Write_Command[9] = (byte) (Length+1);
        User_ID_Write_Command[10] = (byte) (Length);
        for(int i = 0 ; i<data.length ;i++)
        {
            User_ID_Write_Command[i+11] = data[i];
        }
         
         mConnection.sendData(User_ID_Write_Command, 0);
        // The next 0x2E reply is handled by the Card_Write branch of ParseData, which reports
        // success or failure.
        smardCardCommand=SmardCardCommand.Card_Write;
   }
   
   /**
    * Takes SlotNumber and MaxBytesinFile from fields, so ReadfromSmartCard must have stored them;
    * byte 3 (0x05) counts indexes 5 to 9, and the last byte is MaxBytesinFile cut to one byte.
    */
   private void Read_From_CPU()
   {
        byte[] User_ID_Read_Command = new byte[] {0x1B, 0x2E, (byte) SlotNumber, 0x05, 0x00, 0x00, (byte) 0xB0, 0x00, 0x00, (byte) MaxBytesinFile};
        mConnection.sendData(User_ID_Read_Command, 0);
        smardCardCommand = SmardCardCommand.Card_Read;
   }
   /**
    * Sends a fixed two-byte command without length or checksum, whether or not a capture is
    * running.
    */
   public void CancelScan()
   {
      byte[] cancel_Command = new byte[] { 0x1B, 0x63 };
      mConnection.sendData(cancel_Command, 0);
   }
   
   /**
    * Get template from the device.
    * @param type
    * @param timeout
    * @param numberofscan
    * @param imageEnable
    */
   public void GetTemplate( byte type, long timeout, int numberofscan, int imageEnable)
   {
      // Stores type as templatecode before sending, so a reply whose identifier equals type
      // reaches onTemplateRecieved; a type equal to an identifier ParseData handles by name, such
      // as 0x15 or 0x2E, is routed to that branch instead. Timeout goes out as its low 16 bits,
      // low byte first.
      byte lsb = (byte)(timeout & 0xff);
      byte msb = (byte)((timeout & 0xff00) >> 8);
      templatecode = type;
      // Seven-byte command with no length field or checksum; numberofscan and imageEnable are cut
      // to one byte each.
      byte[] buffer = new byte[] {0x1b, 0x73, type, lsb, msb, (byte)numberofscan, (byte)imageEnable};
      mConnection.sendData(buffer, 0);
   }
   
   /**
    * Gets template from the device with varying enum template types for varying template standards.
    * @param type
    * @param timeout
    * @param numberofscan
    * @param imageEnable
    */
   public void GetTemplate( TemplateType type, long timeout, int numberofscan, int imageEnable)
   {
      // 0x35 (53) stays if type matches no case, the same code PK_MAT_NORM selects; the
      // MatchTemplate overload falls back to 65 instead.
      byte lsb = (byte)(timeout & 0xff);
      byte msb = (byte)((timeout & 0xff00) >> 8);
      templatecode = 0x35;
      switch(type)
      {
      case PK_COMP:
         templatecode = 2;
         break;
      case PK_COMP_NORM:
         templatecode = 55;
         break;
      case PK_MAT:
         templatecode = 3;
         break;
      case PK_MAT_NORM:
         templatecode = 53;
         break;
      case ANSI_378:
         templatecode = 65;
         break;
      case ISO_FMC_NS:
         templatecode = 109;
         break;
      case ISO_FMC_CS:
         templatecode = 108;
         break;
      case ISO_FMR:
         templatecode = 110;
         break;
      case MINEX_A:
         templatecode = 111;
         break;
      case DIN_V66400_UNORDERED:
         templatecode = 125;
         break;
      case DIN_V66400_ORDERED:
         templatecode = 126;
         break;
      case ISO_FMC_CS_AA:
         templatecode = 127;
         break;
      }
      // The chosen code is both sent and kept in templatecode, which is how ParseData recognises
      // the reply.
      byte[] buffer = new byte[] {0x1b, 0x73, templatecode, lsb, msb, (byte)numberofscan, (byte)imageEnable};
      mConnection.sendData(buffer, 0);
   }
   
   /**
    * Compute CRC16 for the data.
    * @param array
    * @param lenght
    * @return the two CRC bytes, low byte first
    */
   private byte[] ComputeCrc16(byte[] array, int lenght) 
   {
       // The 16-bit value is kept as two 8-bit halves, both starting at 0. For each byte the index
       // is the high half XOR the byte; the new high half is LOOKUP2[index] XOR the old low half,
       // and the new low half is LOOKUP1[index]. For the single byte 0x01: index 1, high 16, low
       // 33, result {33, 16}. A length of 0 or less skips the loop and returns {0, 0}; ParseData
       // passes a length shorter than the array to leave out a trailing checksum.
       int l_uc_Indice ;

	   /* variable pour contenir les octets significatifs (H) et les moins significatifs (L)*/
	   int l_uc_L = 0;
       int l_uc_H  = 0;

       for (int i = 0; i < lenght; i++) 
       {
           // Masking turns the signed byte into 0..255, and the high half is always below 256, so
           // the index stays inside both tables.
           l_uc_Indice = l_uc_H ^ (array[i] & 0xFF);
           l_uc_H  = LOOKUP2[l_uc_Indice] ^ l_uc_L;
           l_uc_L = LOOKUP1[l_uc_Indice];
       }
       byte[] io_puc_Crc = new byte[2];
       io_puc_Crc[0] = (byte)l_uc_L;
       io_puc_Crc[1] = (byte) l_uc_H;
       return io_puc_Crc;
   }
   
   
    /**
    * get msr data
    * @param timeout
    */
   public void GetMSRData(long timeout)
   {
      // Uses % and / instead of masks; for timeouts 0 to 65535 the bytes are the same as
      // elsewhere, for example 1000 gives 232 then 3. ParseData decodes identifier 0x18 replies
      // with ParsenShow.
      byte lsb = (byte)(timeout % 256);
      byte msb = (byte)(timeout / 256);
      byte[] buffer = new byte[] {0x1b, 0x6d, lsb, msb};
      mConnection.sendData(buffer, 1);
   }
   
   /**
    * Four-byte command with no length or checksum; only the slot varies.
    */
   public void CheckSmartCardStatus(int slotnumber)
   {
      byte[] buffer = new byte[] {0x1b, 0x4d, (byte)slotnumber, 0x53};
      mConnection.sendData(buffer, 1);
   }
   
   /**
    * MEMORY sends one read frame at once; CPU only records the target and starts the select chain,
    * so its data arrives after several ParseData round trips. fileid and maxbytesinfile matter
    * only for CPU, address and lenght only for MEMORY.
    */
   public void ReadfromSmartCard(int slotnumber, int address, int lenght, CardType cardType, int fileid, int maxbytesinfile)
   {
      switch(cardType)
      {
      case MEMORY:   
      // Address and length go low byte first, 16 bits each; address 0x0100 and length 32 give the
      // frame 1B 4D slot 52 00 01 20 00.
      byte addresslsb = (byte)(address & 0xff);
      byte addressmsb = (byte)((address & 0xff00) >> 8);
      byte lengthlsb = (byte)(lenght & 0xff);
      byte lengthmsb = (byte)((lenght & 0xff00) >> 8);
      byte[] buffer = new byte[] {0x1b, 0x4d, (byte)slotnumber, 0x52, addresslsb, addressmsb, lengthlsb, lengthmsb};
      mConnection.sendData(buffer, 1);
      break;
      
      case CPU:
         // These fields must be set before SelectMF because the replies that drive the rest of the
         // chain read them; the read flag makes a failed select end the operation instead of
         // creating files.
         SlotNumber = slotnumber;
         FileID = (byte)fileid;
         MaxBytesinFile = maxbytesinfile;
         smardCardCommand = SmardCardCommand.Select_MF;
         SC_Read_Flag = true;
         SC_Write_Flag = false;
         SelectMF(slotnumber);
         break;
      }
   }
    
   /**
    * Passes raw bytes through with no header or checksum; the caller builds the whole frame.
    */
   public void SendData(byte[] data)
   {
      mConnection.sendData(data, 0);
   }
   
    /**
     * Wraps caller bytes in a 1B 2E frame: slot, data length low and high, the data, then the
     * checksum of the data; a 5-byte command gives a 12-byte frame with 5, 0 at bytes 3 and 4.
     * Unlike the chained CPU commands this frame carries a checksum, and the reply goes back whole
     * to onCPUSmartCardCommandDataRecieved without any select steps.
     */
    public void CPUSmartCardCommand(byte[] data, int slotnumber){
        byte[] command = new byte[7+data.length];
        command[0] = 0x1B;
        command[1] = 0x2E;
        command[2] = (byte)slotnumber;
        command[3] = (byte) (data.length & 0xff);
        command[4] = (byte) ((data.length & 0xff00) >> 8);
        byte[] crc = ComputeCrc16(data, data.length);
        System.arraycopy(data, 0, command, 5, data.length);
        System.arraycopy(crc, 0, command, 5 + data.length, crc.length);
        smardCardCommand = SmardCardCommand.Card_CPU_APDU;
        SC_Write_Flag = true;
        SC_Read_Flag = false;
        mConnection.sendData(command, 0);
    }
    
   /**
    * For MEMORY the header length comes from lenght but the payload from data.length, so callers
    * pass lenght equal to data.length. For CPU the data is stored and written only after the MF
    * and EF selects succeed, with either one created when its select fails.
    */
   public void WritetoSmartCard(int slotnumber, int address, int lenght, byte[] data, CardType cardType, int fileid, int maxbytesinfile)
   {
      byte[] header;
      byte[] bufdata, buffer, crc;
      
      switch(cardType)
      {
      case MEMORY:
      // header length includes the two length bytes at the start of the payload
      lenght += 2;
      // Example: address 0x0100 and 16 data bytes give header 1B 4D slot 57 00 01 12 00 (16 + 2),
      // payload 10 00 then the data, a checksum over those 18 bytes, 28 bytes in all.
      byte addresslsb = (byte)(address & 0xff);
      byte addressmsb = (byte)((address & 0xff00) >> 8);
      byte lengthlsb = (byte)(lenght & 0xff);
      byte lengthmsb = (byte)((lenght & 0xff00) >> 8);
      // Restored so the payload's own length prefix holds the plain data length.
      lenght -= 2;
      byte lengthlsb2 = (byte)(lenght & 0xff);
      byte lengthmsb2 = (byte)((lenght & 0xff00) >> 8);
      header = new byte[] {0x1b, 0x4d, (byte)slotnumber, 0x57, addresslsb, addressmsb, lengthlsb, lengthmsb};
      
      bufdata = new byte[data.length+2];
      bufdata[0] = lengthlsb2;
      bufdata[1] = lengthmsb2;
      System.arraycopy(data, 0, bufdata, 2, data.length);
      crc = ComputeCrc16(bufdata, bufdata.length);
      buffer = new byte[header.length + bufdata.length + 2];
      System.arraycopy(header, 0, buffer, 0, header.length);
      System.arraycopy(bufdata, 0, buffer, header.length, bufdata.length);
      System.arraycopy(crc, 0, buffer, header.length + bufdata.length, crc.length);
      mConnection.sendData(buffer, 0);
      break;
      
      case CPU:
         // Stored state feeds the later steps: data for write_To_CPU, FileID for SelectEF and
         // createEF, MaxBytesinFile for createEF.
         SlotNumber = slotnumber;
         this.data = data;
         FileID = (byte)fileid;
         MaxBytesinFile = maxbytesinfile;
         smardCardCommand = SmardCardCommand.Select_MF;
         SC_Write_Flag = true;
         SC_Read_Flag = false;
         SelectMF(slotnumber);
         break;
      }
   }
   
   
   /**
    * Fixed five-byte command with no length or checksum.
    */
   public void PrintTestSlip()
   {
      byte[] TestData = new byte[]{0x1D,0x28,0x41,0x0D,0x0D};
      mConnection.sendData(TestData, 1);
   }
   
   /**
    * Each printer method passes its own second argument to sendData (2 here, then 3, 4 and 5
    * below), while most other commands pass 0 or 1.
    */
   public void DisableAutoOff(){
       byte[] autooffCommand = new byte[] { 0x1b, 0x41, 0x00 };
       mConnection.sendData(autooffCommand, 2);
   }
   
   /**
    * Two-byte command sent with id 3.
    */
   public void GetPrinterStatus(){
       byte[] statusCommand = new byte[] { 0x1b, 0x76 };
       mConnection.sendData(statusCommand, 3);
   }
   
   /**
    * Sends a bare 0x0D, the same byte PrintTestSlip ends with.
    */
   public void LineFeed(){
       byte[] lineFeedCommand = new byte[] { 0x0D };
       mConnection.sendData(lineFeedCommand, 4);
   }
   
   /**
    * fontstyle is sent unchanged as the third byte, with no range check.
    */
   public void setPrinterFont(byte fontstyle){
       byte[] fontCommand = new byte[] { 0x1b, 0x21, fontstyle };
       mConnection.sendData(fontCommand, 5);
   }
   
   
   /**
    * Non-static so it can update mState and reach mCallBacks and ParseData of the owning instance;
    * StartConnection creates a new one each time.
    */
   private class DeviceBluetoothCallbacks implements ConnectionCallback
   {

      @Override
      public void onCommandReceived(ConnectionCommand command) {
         // Only the status, identifier and option fields of the command are used; option becomes
         // ParseData's data array.
         ParseData(command.commandstatus, command.identifier, command.option);     
        
      }

      @Override
      public void onConnectComplete() {
         // mState is updated before the user callback so the callback already sees
         // STATE_CONNECTED.
         mState = STATE_CONNECTED;
         mCallBacks.onConnectComplete();
      }

      @Override
      public void onConnectionFailed() {
       mState = STATE_NONE;
         mCallBacks.onConnectionFailed();

         
      }

      /**
       * Send completions are ignored; results arrive only through onCommandReceived.
       */
      @Override
      public void onDataSendComplete(int id) {
         
      }
      
   }
   
   /**
    * Two-level dispatch: a non-zero status maps straight to one callback and the payload is
    * ignored, while status 0x00 hands the decision to the identifier, which sets how data is read.
    * Statuses and identifiers not listed are dropped without a callback. Branches that read
    * data[0] or data[1] rely on the device sending those bytes.
    */
   private void ParseData(byte commandstatus, byte identifier, byte[] data)
   {
      byte[] crc;
      int Data_Length;
      int msb;
      int lsb;
      
      // Masking gives 0..255 so the case labels above 0x7F, such as 0xDE and 0xFF, can match.
      int status = commandstatus & 0xff;
      int identi =  identifier & 0xff;
      byte[] smartcrc;
      switch(status)
      {
         case 0x01:
            // A bare success status carries no result value, so 0 is reported; the identifier 0x4C
            // path passes the device's value instead.
            mCallBacks.onVerificationSuccessful(0);
            break;
         
         case 0x02:
            mCallBacks.onVerificationfailed();
            break;
         
         case 0x16:
            mCallBacks.onNoData();
            break;
         
         case 0x17:
            mCallBacks.onImproveSwipe();
            break;
            
         case 0x18:
            mCallBacks.onErrorReadingSmartCard();
            break;
            
         case 0x19:
            mCallBacks.onErrorWritingSmartCard();
            break;
         
         case 0x1A:
            mCallBacks.onNoSmartCardFound();
            break;
         
         case 0x22:
            mCallBacks.onFalseFingerDetected();
            break;
                 
         case 0x23:
            mCallBacks.onFingerTooMoist();
            break;
         
         case 0xDE:
            mCallBacks.onCryptographicError();
            break;
         
         case 0x42:
            mCallBacks.onPlatenOpen();
            break;
            
         case 0xC3:
            mCallBacks.onInternalFPModuleCommunicationerror();
            break;
            
         case 0xC7:
            mCallBacks.onOperationNotSupported();
            break;
            
         case 0xD1:
            mCallBacks.onCorruptDataSent();
            break;
            
         case 0xE4:
            mCallBacks.onSameFinger();
            break;
            
         case 0xE5:
            mCallBacks.onCancelledCommand();
            break;
            
         case 0xEA:
            mCallBacks.onNoResponseFromCard();
            break;
            
         case 0xEC:
            mCallBacks.onCardNotSupported();
            break;
            
         case 0xED:
            mCallBacks.onCommandNotSupported();
            break;
         
         case 0xF1:
            mCallBacks.onInvalidCommand();
            break;
            
         case 0xF4:
            mCallBacks.onCommandRecievedWhileAnotherRunning();
            break;
         
         case 0xF5:
            mCallBacks.onCommandRecievedWhileProcessing();
            break;
         
         case 0xF9:
            mCallBacks.onErrorOccuredWhileProccess();
            break;
            
         case 0xFA:
            mCallBacks.onFingerPrintTimeout();
            break;
            
         case 0xFE:
            mCallBacks.onParameterOutofRange();
            break;
         
         case 0xFF:
            mCallBacks.onErrorOccured();
            break;
         
         case 0x00:
            switch(identi)
            {
               case 0x01:
                  // data[0] is a progress code; codes outside 0x00 to 0x08 are ignored.
                  switch(data[0])
                  {
                     case 0x00:
                        mCallBacks.onPlaceFinger();
                        break;
                     
                     case 0x01: //move finger up
                        mCallBacks.onMoveFingerUP();
                        break;
                        
                     case 0x02: //move finger down
                        mCallBacks.onMoveFingerDown();
                        break;
                        
                     case 0x03://move finger to the left
                        mCallBacks.onMoveFingerLeft();
                       
                        break;
                        
                     case 0x04: //move finger to the right
                        mCallBacks.onMoveFingerRight();
                        
                        break;
                        
                     case 0x05:
                       
                        mCallBacks.onPressFingerHard();
                        break;
                        
                     case 0x06:
                        mCallBacks.onLatentFingerHard("Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.");
                        break;
                        
                     case 0x07:
                        mCallBacks.onRemoveFinger();
                        
                        break;
                        
                     case 0x08:
                        mCallBacks.onFingeracquisitioncompeted("Finger acquisition competed with success.Acquiring Data...");
                        break;
                  
                  }
                  break;
                  
               
               case 0x04:
               // Forwards the first option byte as a signed byte.
               mCallBacks.onFingerScanStarted(data[0]);
               break;
                  
                  
               case 0x08:
               // Passes the whole option array with no checksum check.
               mCallBacks.onFingerImageRecieved(data);  
               break;
               
               
               case 0x15:
               // Reply layout: two length bytes low first, the card data, then two checksum bytes
               // over everything before them. Because & binds tighter than &&, the length test
               // runs first and both checksum comparisons are skipped for arrays shorter than 4.
               smartcrc = ComputeCrc16(data, data.length - 2);
               if(data.length >= 4 && (smartcrc[0] == data[data.length - 2]) & (smartcrc[1] == data[data.length - 1]))
               {
                  msb = data[1] & 0xFF;
                  lsb = data[0] & 0xFF;
                  int optionLen = (msb << 8 )+ lsb;
                  // Rejects a declared length that would run into the checksum; 10 bytes of data
                  // allow at most 6, so a prefix of 05 00 copies data[2] to data[6].
                  if(optionLen > data.length - 4)
                  {
                     mCallBacks.onCorruptDataRecieved();
                     break;
                  }
		          byte[] cardData = new byte[optionLen];
		          for(int k = 0; k < optionLen ; k++)
		          {
                     cardData[k] = data[k+2];	
		          }
		          mCallBacks.onSmartCardDataRecieved(cardData);
               }
               else
                  mCallBacks.onCorruptDataRecieved();
               
               break;
                  
               
               case 0x18:
               // The last two bytes must be the checksum of the rest; msg is cleared first because
               // AppendText only ever appends.
               smartcrc = ComputeCrc16(data, data.length - 2);
               if((smartcrc[0] == data[data.length - 2]) & (smartcrc[1] == data[data.length - 1]))
               {
                  msg = "";
                  ParsenShow(data);
                  mCallBacks.onMSRDataRecieved(msg);
               }
               else
                  mCallBacks.onCorruptDataRecieved();
               
               break;
              
               case 0x2E:
               // The first two bytes are read big endian, unlike the little endian lengths
               // elsewhere; 0x90, 0x00 gives 0x9000, the value the select, create and write steps
               // accept.
               Data_Length = data[0] & 0xff;
               Data_Length <<=8;
               Data_Length |= data[1] & 0xff;
               switch (smardCardCommand) {
               
                  case Card_Write:
                     // Returns to idle before the callback, whatever the status.
                     smardCardCommand=SmardCardCommand.Card_Idle;
                     if(Data_Length==0x9000)
                     {
                        mCallBacks.onWriteToSmartCardSuccessful();
                     }
                     else
                     {
                        mCallBacks.onErrorWritingSmartCard();
                     }
                     break;
                     
                  case Card_Read:
                     // In a read reply data[0] is the byte count and the bytes follow from index
                     // 1, so 05 then five bytes delivers those five; a count that does not fit in
                     // the array is corrupt. Data_Length is non-zero when either leading byte is,
                     // so a zero count followed by a non-zero byte takes the copy branch and
                     // delivers an empty array.
                     if ((data[0] & 0xff) >= data.length) {
                        smardCardCommand = SmardCardCommand.Card_Idle;
                        mCallBacks.onCorruptDataRecieved();
                     }
                     else if (Data_Length > 0) {
		         byte[] cardData = new byte[data[0] & 0xff];
			for (int k = 1; k <= cardData.length; k++) {
				cardData[k-1] = data[k];
			}
			smardCardCommand = SmardCardCommand.Card_Idle;
			mCallBacks.onSmartCardDataRecieved(cardData);
                        }
			else 
			{
			   smardCardCommand = SmardCardCommand.Card_Idle;
			   mCallBacks.onNoData();
			}
                     break;
                  
                  case Create_MF:
                     // After the MF is created the chain selects it again rather than going
                     // straight to the EF.
                     if(Data_Length==0x9000)
                     {
                        smardCardCommand=SmardCardCommand.Select_MF;
                        SelectMF(SlotNumber);
                     }
                     else
                     {
                        smardCardCommand=SmardCardCommand.Card_Idle;
                        mCallBacks.onInvalidCommand();
                     }
                     break;
                  
                  case Select_MF:
                     // Success moves on to the EF; on failure a write creates the MF and a read
                     // ends with onInvalidCommand.
                     if (Data_Length == 0x9000) 
                     {
			         smardCardCommand=SmardCardCommand.Select_EF;
			         SelectEF(SlotNumber, FileID);
                     } 
                     else 
                     {
                        if(SC_Write_Flag)
                        {
                            smardCardCommand = SmardCardCommand.Create_MF;
                            CreateMF(SlotNumber);
                        }
                         else if(SC_Read_Flag)
                         {
                             smardCardCommand=SmardCardCommand.Card_Idle;
                             mCallBacks.onInvalidCommand();
                         }
                     }
                     break;
                     
                  case Create_EF:
                     // A created EF is selected again before the write is sent.
                     if(Data_Length==0x9000)
                     {
                        smardCardCommand=SmardCardCommand.Select_EF;
                        SelectEF(SlotNumber, FileID);
                     }
                     else
                     {
                        smardCardCommand=SmardCardCommand.Card_Idle;
                        mCallBacks.onInvalidCommand();
                     }
                     break;
                     
                  case Select_EF:
                     // The flags choose the final step; a failed EF select during a read is
                     // reported as onNoData rather than as an error.
                     if(Data_Length == 0x9000)
                     {
                        if(SC_Write_Flag)
                        {
                            smardCardCommand=SmardCardCommand.Card_Write;
                            write_To_CPU(SlotNumber,this.data);
                        }
                        else if(SC_Read_Flag)
                        {
                            smardCardCommand = SmardCardCommand.Card_Read;
                            Read_From_CPU();
                        }
                     } 
                     else
                     {
                        if(SC_Write_Flag)
                        {
                            smardCardCommand=SmardCardCommand.Create_EF;
                            createEF(SlotNumber,MaxBytesinFile,FileID);
                        }
                        else if(SC_Read_Flag)
                        {
                            smardCardCommand = SmardCardCommand.Card_Idle;
                            mCallBacks.onNoData();
                        }
                     }
                     break;
                     
                     
                  // Replies to CPUSmartCardCommand are passed whole, status bytes included, and
                  // the state stays Card_CPU_APDU, so later 0x2E replies keep taking this branch.
                  case Card_CPU_APDU:
                     mCallBacks.onCPUSmartCardCommandDataRecieved(data);
                     break;
                     
                     
                  // Replies that arrive while the state is Card_Idle land here and are dropped.
                  default:
                     break;
               }
               break;
               
                  
               case 0x4C:
                  // data[0] repeats a status code; for 0x01, data[1] is passed as an unsigned
                  // value 0..255.
                  switch(data[0])
                  {
                     case 0x01:
                        mCallBacks.onVerificationSuccessful(data[1] & 0xff);
                        break;
                        
                     case 0x02:
                        mCallBacks.onVerificationfailed();
                        break;
                     
                     case 0x22:
                        mCallBacks.onFalseFingerDetected();
                        break;
                 
                     case 0x23:
                        mCallBacks.onFingerTooMoist();
                        break;
                  }
                  break;
               
               
               default:
                  // Compares the raw signed byte with templatecode; both are bytes, so codes above
                  // 0x7F compare correctly too. A reply whose identifier differs from the last
                  // requested code is dropped.
                  if(identifier == templatecode)
                  {
                     // The template is everything before the last two bytes, which must be its
                     // checksum.
                     crc = ComputeCrc16(data, data.length - 2);
                     if((crc[0] == data[data.length - 2]) & (crc[1] == data[data.length - 1]))
                     {
                        byte[] templatebuffer = new byte[data.length - 2];
                        System.arraycopy(data, 0, templatebuffer, 0, data.length - 2);
                        mCallBacks.onTemplateRecieved(templatebuffer);
                     }
                     else
                        mCallBacks.onCorruptDataRecieved();
                  }
                  break;
            }
            break;
         
         // These statuses share the outer switch with the error codes; each maps to one callback
         // and ignores the payload.
         case 0x4A:
            mCallBacks.onSmartCardPresent();
            break;
            
            
         case 0x4B:
           mCallBacks.onWriteToSmartCardSuccessful();
           break;
           
           
         case 0x80:
            mCallBacks.onSuccessfulPrintIndication();
            break;
            
         case 0x48:
            mCallBacks.onHighHeadTemperature();
            break;
            
         case 0x50:
            mCallBacks.onLowHeadTemperature();
            break;
            
         case 0x60:
            mCallBacks.onImproperVoltage();
            break;
            
         case 0x41:
            mCallBacks.onOutofPaper();
            break;
          
                     
      }
   }
      
      /**
       * Bytes 0x01 to 0x03 switch the current track; printable characters (32 to 126) go to the
       * field chosen by Data_Flag, and separators then move Data_Flag: '^' on track 1 steps to the
       * next field, '=' on tracks 2 and 3 jumps to field 3, and '?' writes the current track's
       * fields to msg, clears them and resets Data_Flag to 1. Other bytes are skipped.
       */
      private void ParsenShow(byte[] MSR_Data_Buffer)// Parses magnetic stripe track data and appends the fields to msg
	   {
	
		// Fields collect characters until a '?' prints and clears the ones that belong to the
		// current track.
		String Format_Code = "",Card_Number = "",Card_Holder_Name = "",Valid_Upto_Year = "",Valid_Upto_Month ="",
		       Service_Code = "",Discretionary_Data ="";
		// Data_Flag picks the field: 0 format code, 1 card number, 2 name, 3 the run of year,
		// month, service code and discretionary data; Track_No is 1 when no track byte comes
		// before the data.
		byte Data_Flag = 0,Track_No = 0x01;
		// m counts characters in the current field; in field 3 it splits the run into positions
		// 0-1 year, 2-3 month, 4-6 service code, then discretionary data.
		int m = 0;
		for (int l = 0; l < MSR_Data_Buffer.length; l++) {
			if (MSR_Data_Buffer[l] >= 32 && MSR_Data_Buffer[l] <= 126) {
				switch (Data_Flag) {
				
				// Only the first printable byte is read as the format code; Data_Flag becomes 1
				// even when that byte was a separator, so the characters after it go to the card
				// number.
				case 0:	if(MSR_Data_Buffer[l] == '^' || MSR_Data_Buffer[l] == '=' || MSR_Data_Buffer[l] == '?' || MSR_Data_Buffer[l] == '/')
					{
					}
					else
					{
					   Format_Code = Format_Code + (char) MSR_Data_Buffer[l];
					   m++;
					 }
					Data_Flag++;
					m=0;
					break;
					
				case 1:	if(MSR_Data_Buffer[l] == '^' || MSR_Data_Buffer[l] == '=' || MSR_Data_Buffer[l] == '?')
				{
				}
				else
				{
				   Card_Number = Card_Number + (char) MSR_Data_Buffer[l];
				   m++;
				}
							
				
				break;
				
				case 2:	if(MSR_Data_Buffer[l] == '^' || MSR_Data_Buffer[l] == '=' || MSR_Data_Buffer[l] == '?' || MSR_Data_Buffer[l] == '/')
				{
				}
				else
				{
				   Card_Holder_Name = Card_Holder_Name + (char) MSR_Data_Buffer[l];
				   m++;
				}
				break;
				
				// Example: after '=' on track 2 the characters 112233344 give year 11, month 22,
				// service code 333 and discretionary data 44.
				case 3:	if(MSR_Data_Buffer[l] == '^' || MSR_Data_Buffer[l] == '=' || MSR_Data_Buffer[l] == '?')
				{
					}
				else
				{
				if(m<2)
				{
				Valid_Upto_Year = Valid_Upto_Year + (char) MSR_Data_Buffer[l];
				  m++;
			     }
		        else if(m<4)
			    {
				Valid_Upto_Month = Valid_Upto_Month + (char) MSR_Data_Buffer[l];
				  m++;
		    	}
	            else if(m<7)
	            {
				Service_Code = Service_Code + (char) MSR_Data_Buffer[l];
				  m++;
		        }
	            else
                {
				Discretionary_Data = Discretionary_Data + (char) MSR_Data_Buffer[l];
				  m++;
		        }
				}
				break;
				
				default:
				break;
				}

			// Separators act after the field switch above, which has already left them out of the
			// field they end.
			switch (MSR_Data_Buffer[l]) {
			
			case '^':
			
				switch(Track_No)
				{
				// Only track 1 uses '^' to move between fields; tracks 2 and 3 ignore it.
				case 0x01:
				Data_Flag++;
				m=0;
				break;
				
				case 0x02:
				break;
				
				case 0x03:
				break;
				}
				break;
				
				
			case '=':
				
				switch(Track_No)
				{
				case 0x01:
				break;
				
				case 0x02:
				Data_Flag = 3;
				m=0;
				break;
				
				// m = 7 skips the year, month and service positions, so the rest of track 3
				// becomes discretionary data.
				case 0x03:
				Data_Flag = 3;
				m=7;
				break;
				}
				break;
				
			case '?':
				switch(Track_No)
				{
				case 0x01:
				AppendText("\nTrack 1 Data : ");
				if (!Format_Code.equals("")) 
		        {
		    
				    AppendText("\nFormat Code : ");
				    AppendText(Format_Code);
				}
				Format_Code = "";
				
				if (!Card_Number.equals("")) 
				{
				    AppendText("\nCard Number : ");
				    AppendText(Card_Number);
				}
				Card_Number = "";
				
				if (!Card_Holder_Name.equals("")) 
				{
				    AppendText("\nCard Holder's Name : ");
				    AppendText(Card_Holder_Name);
				}
				Card_Holder_Name = "";
				
				// Month is printed before year under the MMYY label, joined by " / ".
				if (!Valid_Upto_Month.equals("")) 
				{
			    	AppendText("\nValid Upto (MMYY) : ");
			    	AppendText(Valid_Upto_Month);
				}
				Valid_Upto_Month = "";
				
				if (!Valid_Upto_Year.equals("")) 
				{
			    	AppendText(" / ");
			    	AppendText(Valid_Upto_Year);
				}
				Valid_Upto_Year = "";
				
				if (!Service_Code.equals("")) 
				{
				    AppendText("\nService Code : ");
				    AppendText(Service_Code);
				}
				Service_Code = "";
				
				if (!Discretionary_Data.equals("")) 
				{
				    AppendText("\nDiscretionary Data : ");
				    AppendText(Discretionary_Data);
				}
				Discretionary_Data = "";
				
				break;
				
				
				case 0x02:
				AppendText("\n\nTrack 2 Data : ");
				if (!Card_Number.equals("")) 
				{
				    AppendText("\nCard Number : ");
				    AppendText(Card_Number);
				}
				Card_Number = "";

				if (!Valid_Upto_Month.equals("")) 
				{
				    AppendText("\nValid Upto (MMYY) : ");
				    AppendText(Valid_Upto_Month);
				}
				Valid_Upto_Month = "";

			
			
				if (!Valid_Upto_Year.equals("")) 
				{
				    AppendText(" / ");
				    AppendText(Valid_Upto_Year);
				}
				Valid_Upto_Year = "";

				if (!Service_Code.equals("")) 
				{
				    AppendText("\nService Code : ");
				    AppendText(Service_Code);
				}
				Service_Code = "";

				
				if (!Discretionary_Data.equals("")) 
				{
				    AppendText("\nDiscretionary Data : ");
				    AppendText(Discretionary_Data);
				}
				
				Discretionary_Data = "";
			
				break;
				
				
				case 0x03:
			
				AppendText("\n\nTrack 3 Data : ");

				if (!Card_Number.equals("")) 
				{
				    AppendText("\nCard Number : ");
				    AppendText(Card_Number);
				    
				}
				Card_Number = "";

				if (!Discretionary_Data.equals("")) 
				{
				    AppendText("\nDiscretionary Data : ");
				    AppendText(Discretionary_Data);
				}
				Discretionary_Data = "";

				break;
			
			
				default : break;
				}


				// Resetting to 1 rather than 0 means the next track starts in the card number
				// field with no format code.
				Data_Flag = 1;
				m=0;
				break;
			
			default : break;

				}
			}
			else
			{
				// non-printable bytes select the track number
				switch (MSR_Data_Buffer[l]) {
				
				// Only 0x01, 0x02 and 0x03 set the track; other non-printable bytes are skipped.
				case 0x01:
					Track_No = 0x01;
					break;
					
				case 0x02:
					Track_No = 0x02;
					break;
				
				case 0x03:
					Track_No = 0x03;
					break;
				
				default : break;
				}
			}
				
		}
	}
	
	 /**
	  * Plain concatenation onto the shared msg field; ParseData resets it before each decode.
	  */
	 private void AppendText(String message) {
 		
 		msg = msg + message;
 	}

   
}
