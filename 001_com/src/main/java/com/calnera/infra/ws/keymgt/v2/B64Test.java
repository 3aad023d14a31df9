package com.calnera.infra.ws.keymgt.v2;

import com.calnera.jsystem.util.Base64Utils;

/**
 * Utailitaire de test unitaire des methodes d'encode/decode en Base64 de la librairie
 */

public class B64Test {

	public static void main(String[] args) 
	{
		if(args.length < 2)
		{
			System.out.println("ERREUR : nombre argument insuffisants");
			System.out.println("USAGE : B64Test -e {string to encode} | -d {string to decode} ");
			System.exit(1);
		}
		// on considre par dfaut que l'on veut encoder la chaine
		boolean encodemode = true;
		// An argument starting with '-' is a flag. "-d" selects decoding and "-e" keeps the
		// default encoding. Any other letter only prints an error, and the mode stays as it was.
		int dash = '-';
		StringBuffer buff = new StringBuffer();
		for(int i =0 ; i< args.length ; i++)
		{
			int carac1 = (args[i].length() > 0) ? args[i].charAt(0) : 0;
			int carac2 = (args[i].length() > 1) ? args[i].charAt(1) : 0;
			if(carac1 == dash)
			{
				if(carac2 == 'd')
				{
					encodemode = false;
				}
				else if(carac2 != 'e')
				{
					// on dit qu'on est dans le doute
					System.out.println("ERREUR Mauvais Argument");
				}
			}
			else if(i>0)
			{
				// alors nous sommes dans la chaine
				buff.append(args[i]);
			}
		}
		// Non-flag arguments after the first are joined with no separator, so "-e a b" encodes
		// "ab". The first argument is never taken as data.
		String toOpe = buff.toString();
		String encoded = null;
		String decoded = null;
		if(encodemode)
		{
			/// on encode
			encoded = Base64Utils.encode(toOpe.getBytes());
			// on verifie en decodant
			byte[] checked = Base64Utils.decode(encoded);
			decoded = new String(checked);
		}
		else
		{
			byte[] decodedb = Base64Utils.decode(toOpe);
			decoded = new String(decodedb);
			encoded = Base64Utils.encode(decoded.getBytes());
		}

		System.out.format("Conversion Result\n\t%-7s : \"%s\"\n\t%-7s : \"%s\"\n\t%-7s : \"%s\"\n","input",toOpe,"encoded",encoded,"checked",decoded);
	}

}
